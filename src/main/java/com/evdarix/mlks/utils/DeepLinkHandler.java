/*
 * Scans a link for an "issue" segment, looks the following segment up as an issue mid in Realm and
 * opens that issue's details.
 */
package com.evdarix.mlks.utils;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.fragments.kiosk.issue.IssueDetailsFragment;

/**
 * Opens the screen of a deep link ".../issue/<mid>": the issue's details, pushed over the first
 * entry when no root screen is shown yet.
 */
public final class DeepLinkHandler {

    /** @return whether the link was handled. */
    public static boolean handle(KioskActivity activity, String link) {
        int scheme = link.indexOf("://");
        String[] parts = (scheme >= 0 ? link.substring(scheme + 3) : link).split("[/?#]");
        // The bound keeps a part after "issue". When no issue has that mid, the scan goes on to
        // later parts.
        for (int i = 0; i + 1 < parts.length; i++) {
            if ("issue".equals(parts[i])) {
                KCIssue issue = RealmHelper.getRealm().where(KCIssue.class).equalTo("mid", parts[i + 1]).findFirst();
                if (issue != null) {
                    if (activity.getCurrentFragment() == null) {
                        activity.openFirstAvailableEntry();
                    }
                    activity.showFragment(IssueDetailsFragment.newInstance(issue));
                    return true;
                }
            }
        }
        return false;
    }
}
