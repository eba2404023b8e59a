package com.evdarix.mlks.utils;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.fragments.kiosk.issue.IssueDetailsFragment;
import com.evdarix.mlks.kiosk.versions.IssueListFragment;
import com.evdarix.mlks.library.LibraryPagerFragment;

/**
 * Opens the screen of a deep link: ".../issue/<mid>" the issue's details, ".../title/<mid>" the
 * title's issues, ".../library" the library.
 */
public final class DeepLinkHandler {

    /** @return whether the link was handled. */
    public static boolean handle(KioskActivity activity, String link) {
        int scheme = link.indexOf("://");
        String[] parts = (scheme >= 0 ? link.substring(scheme + 3) : link).split("[/?#]");
        for (int i = 0; i < parts.length; i++) {
            String mid = i + 1 < parts.length ? parts[i + 1] : null;
            if ("library".equals(parts[i])) {
                activity.replaceRootFragment(LibraryPagerFragment.newInstance(0));
                return true;
            } else if ("issue".equals(parts[i]) && mid != null) {
                KCIssue issue = RealmHelper.getRealm().where(KCIssue.class).equalTo("mid", mid).findFirst();
                if (issue != null) {
                    activity.showFragment(IssueDetailsFragment.newInstance(issue));
                    return true;
                }
            } else if ("title".equals(parts[i]) && mid != null) {
                KCTitle title = RealmHelper.getRealm().where(KCTitle.class).equalTo("mid", mid).findFirst();
                if (title != null) {
                    activity.showFragment(IssueListFragment.newInstance(title));
                    return true;
                }
            }
        }
        return false;
    }
}
