/*
 * Lists the stored terms whose titles link contains the issue's title, found by matching
 * titles.objectId against the title reached through the issue's parent version.
 */
package com.evdarix.mlks.core.data.issues;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.utilities.RealmHelper;

import java.util.Collections;
import java.util.List;

/**
 * The terms (subscriptions) that give an issue: those listing the issue's title.
 */
public final class TermsProvider {

    public static List<KCTerm> getTerms(KCIssue issue) {
        // An issue without a parent version or without a parent title cannot be matched, so it
        // gets an empty immutable list instead of a query.
        if (issue.getParentVersion() == null || issue.getParentVersion().getParentTitle() == null) {
            return Collections.emptyList();
        }
        return RealmHelper.getRealm().where(KCTerm.class)
                .equalTo("titles.objectId", issue.getParentVersion().getParentTitle().getObjectId())
                .findAll();
    }
}
