/*
 * Looks up issues in the Realm store: the newest catalog issue of whichever version VersionHelper
 * says the user is viewing, and the stored copy of an issue matched by its objectId.
 */
package com.evdarix.mlks.core.common.helpers;

import android.content.Context;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.core.data.versions.VersionHelper;

import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Finds issues in the store.
 */
public final class IssueHelper {

    /** The newest catalog issue of the title's current version, or null. */
    public static KCIssue getLastIssue(Context context, KCTitle title) {
        KCVersion version = VersionHelper.getCurrentVersion(context, title);
        // A null version means the title has neither a saved version nor any catalog version, so
        // there is nothing to search.
        if (version == null) {
            return null;
        }
        RealmResults<KCIssue> issues = RealmHelper.getRealm().where(KCIssue.class)
                .equalTo("parentVersion.objectId", version.getObjectId())
                .equalTo("inCatalog", true)
                .findAllSorted("date", Sort.DESCENDING);
        // Sorted newest date first, so index 0 is the latest issue; an empty result gives null.
        return issues.size() > 0 ? issues.get(0) : null;
    }

    /** The stored issue of the same objectId, or the given one when none is stored. */
    public static KCIssue findIssue(Session session, KCIssue issue) {
        KCIssue stored = RealmHelper.getRealm().where(KCIssue.class).equalTo("objectId", issue.getObjectId()).findFirst();
        return stored != null ? stored : issue;
    }
}
