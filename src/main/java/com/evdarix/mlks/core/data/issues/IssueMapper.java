/*
 * Resolves an issue to its stored Realm copy by objectId through IssueHelper, falling back to the
 * issue passed in when no stored copy exists.
 */
package com.evdarix.mlks.core.data.issues;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.mlks.core.common.helpers.IssueHelper;

/**
 * Maps an issue of a query to the stored issue the screens act on.
 */
public final class IssueMapper {

    public static KCIssue map(Session session, KCIssue issue) {
        return IssueHelper.findIssue(session, issue);
    }
}
