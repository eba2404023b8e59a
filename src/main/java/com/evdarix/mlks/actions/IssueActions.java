/*
 * Groups the static entry points the UI calls for member and issue actions: logging a member in or
 * out, downloading, opening and removing issue content, buying terms and emailing support. Each
 * method first checks local state such as its input, the network, the offline-mode and Wi-Fi
 * preferences, ownership and release status. It then hands the work to the core model classes,
 * passing the activity's session. Login writes to Realm on the session worker's looper. Logout may
 * first ask the user to confirm, and then removes content for releases that are in a download
 * state.
 */
package com.evdarix.mlks.actions;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.evdarix.foundation.log.Logger;
import com.evdarix.lib.mlkc.KioskCore;
import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.network.requests.LogoutRequest;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.CoreUtils;
import com.evdarix.lib.mlkc.utilities.helpers.EmailHelper;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.AppResources;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.common.helpers.PreferenceHelper;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.realm.Realm;

import java.util.List;
import java.util.Locale;

/**
 * Utility functions to trigger actions related to issues.
 */
public final class IssueActions {

    private static final String TAG = IssueActions.class.getSimpleName();

    public static void loginMember(final KioskActivity activity, final String login, final String password) {
        // Null and empty strings are rejected alike, but a value made only of spaces passes this
        // check.
        if (login == null || login.equals("") || password == null || password.equals("")) {
            activity.showMessageDialog(
                    activity.getString(AppResources.StringRes.ks_core_popup_error_title),
                    activity.getString(AppResources.StringRes.ks_core_popup_fail_authentication_text));
            return;
        }

        final Session session = activity.getSession();

        // isOnline is false when the network is down and also when the offline-mode preference is
        // on, so offline mode blocks login with the same no-network dialog.
        if (UiHelper.isOnline(activity)) {
            // The member is stored and authenticated on the session's looper
            Flowable.just(new Object())
                    .observeOn(AndroidSchedulers.from(session.getWorker().getLooper()))
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            // This runs on the session worker's thread. Lookup, creation, password
                            // and main-member changes share one transaction, so they are committed
                            // together.
                            Realm realm = RealmHelper.getRealm();
                            realm.beginTransaction();

                            // The first member with this login is reused, so logging in again with
                            // the same login updates one record instead of adding a duplicate.
                            KCMember member = RealmHelper.getRealm().where(KCMember.class).equalTo("login", login).findFirst();
                            if (member == null) {
                                member = RealmHelper.createObject(realm, KCMember.class);
                                member.setLogin(login);
                            }

                            KCMember.setPassword(member, password);
                            KCMember.useAsMainMember(session, member);

                            realm.commitTransaction();

                            // Authentication starts only after the commit, so the member and
                            // password written above are already committed when it runs.
                            KCMember.authenticate(session, member);
                        }
                    });
        } else {
            activity.showMessageDialog("Error", "No network connection");
        }
    }

    public static void logout(KioskActivity activity) {
        // Logs out with no completion callback.
        logout(activity, (ApiRequest.Callback<LogoutRequest, LogoutRequest.Response>) null);
    }

    public static void logout(final KioskActivity activity, ApiRequest.Callback<LogoutRequest, LogoutRequest.Response> callback) {
        // With no authenticated main member there is nothing to log out; the method returns
        // silently and the callback is never invoked.
        final KCMember member = KCMember.getMainAuthenticatedMember();
        if (member == null) {
            return;
        }

        // Choosing "no" only dismisses the dialog, so in that case neither logout nor the callback
        // happens.
        if (CoreUtils.hasActiveDownloads()) {  // If there are ongoing downloads, ask the user for confirmation
            // A final copy lets the anonymous click listener capture the callback.
            final ApiRequest.Callback<LogoutRequest, LogoutRequest.Response> callbackFinal = callback;
            new AlertDialog.Builder(activity)
                    .setTitle(AppResources.StringRes.ks_core_popup_warning_logout_will_cancel_download)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If user confirms logouts remove related issues
                            List<KCIssueRelease> releases = RealmHelper.getRealm().where(KCIssueRelease.class)
                                    .equalTo("rawStatus", KCIssueRelease.Status.DOWNLOADING.toInt())
                                    .or().equalTo("rawStatus", KCIssueRelease.Status.PAUSED.toInt())
                                    .or().equalTo("rawStatus", KCIssueRelease.Status.QUEUED.toInt())
                                    .or().equalTo("rawStatus", KCIssueRelease.Status.INSTALLING.toInt())
                                    .or().equalTo("rawStatus", KCIssueRelease.Status.DOWNLOADED.toInt())
                                    .findAll();
                            // The query above matches releases that are downloading, paused,
                            // queued, installing or downloaded. Releases without a parent issue
                            // are skipped. Content is removed per parent issue, so an issue with
                            // two matching releases is removed twice, and all of this happens
                            // before the logout call.
                            for (KCIssueRelease release : releases) {
                                if(release.getParentIssue() != null) {
                                    IssueActions.removeIssueContent(activity.getSession(), release.getParentIssue());
                                }
                            }

                            KCMember.logout(activity.getSession(), member,callbackFinal);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            // With no active downloads, logout proceeds at once with no prompt.
            KCMember.logout(activity.getSession(), member, callback);
        }
    }

    /**
     * A user tap: downloads without autostart.
     */
    public static void downloadIssue(KioskActivity activity, KCIssue issue) {
        downloadIssue(activity, issue, false);
    }

    public static void downloadIssue(final KioskActivity activity, final KCIssue issue, boolean autostart) {
        Session session = activity.getSession();

        // An issue with no default release gets status NONE, which fails the check below, so a
        // null release never reaches download.
        final KCIssueRelease release = KCIssue.getDefaultRelease(session, issue);
        final KCIssueRelease.Status downloadStatus = release != null ? KCIssueRelease.getStatus(release) : KCIssueRelease.Status.NONE;
        // A null Locale makes String.format apply no localization to the values.
        Logger.debug(TAG, String.format((Locale) null, "Download request for issue named %s with mid: %s (download status %d)", issue.getName(), issue.getMid(), downloadStatus.toInt()));

        // Check download permission
        boolean isWifiRestrictionEnabled = PreferenceHelper.getBoolean(session, "WIFI_ONLY", false);
        // When the "WIFI_ONLY" preference is on and Wi-Fi is off, the request is dropped silently,
        // with no message to the user.
        if (isWifiRestrictionEnabled && !UiHelper.isConnectedToWifi(activity)) {
            return;
        }

        // Check if issue is purchased and download status is newly available download or paused download
        KCIssue.Status issueStatus = KCIssue.getStatus(issue);
        // Only an owned issue whose release is DOWNLOADABLE or PAUSED starts or resumes a
        // download. For example, OWNED with QUEUED does nothing, and PURCHASABLE with DOWNLOADABLE
        // does nothing.
        if (issueStatus == KCIssue.Status.OWNED &&
                (downloadStatus == KCIssueRelease.Status.DOWNLOADABLE || downloadStatus == KCIssueRelease.Status.PAUSED)) {
            KCIssueRelease.download(session, release, autostart);
        }
    }

    public static void openIssue(KioskActivity activity, KCIssue issue) {
        // Opens the issue with no specific content type.
        openIssue(activity, issue, null);
    }

    public static void openIssue(final KioskActivity activity, final KCIssue issue, final String contentType) {
        // An add-in whose parent the user has no right to opens the parent instead, with the same
        // content type. The recursion keeps climbing while each parent is itself such an add-in.
        if (issue.getIsAddIn() && issue.getAddInParentIssue() != null && !issue.getAddInParentIssue().getHasRight()) {
            openIssue(activity, issue.getAddInParentIssue(), contentType);
            return;
        }

        final KioskCore libraryApp = activity.getLibraryApp();

        final KCIssue.Status issueStatus = KCIssue.getStatus(issue);
        // May be null when the issue has no release to open or install for this content type.
        final KCIssueRelease issueRealeaseToOpenOrInstall = KCIssue.getIssueRealeaseToOpenOrInstall(libraryApp.getSession(), issue, contentType);

        final KCMember mainMember = KCMember.getMainAuthenticatedMember();

        // This alert needs all four conditions together: login is required, nobody is logged in,
        // the issue status is NONE, and there is no release.
        if (activity.getAppConfig().isLoginRequired() && mainMember == null && issueStatus == KCIssue.Status.NONE && issueRealeaseToOpenOrInstall == null) {
            // Not logged and trying to open an issue without release -> Show alert
            UiHelper.showAlert(activity, AppResources.StringRes.ks_core_popup_error_title, AppResources.StringRes.ks_core_popup_issue_cannot_be_downloaded);
        } else if (UiHelper.isOfflineModeEnabled(activity)) {
            // Offline mode enabled checks
            switch (issueStatus) {
                case OWNED:
                    if (issueRealeaseToOpenOrInstall != null) {
                        final KCIssueRelease.Status status = KCIssueRelease.getStatus(issueRealeaseToOpenOrInstall);
                        switch (status) {
                            case DOWNLOADED:
                            case INSTALLING:
                            case AVAILABLE:
                                KCIssue.requestContent(libraryApp.getSession(), issue, contentType);
                                break;
                            case DOWNLOADING:
                            case PAUSED:
                            default:
                                Toast.makeText(activity, AppResources.StringRes.ks_popup_warning_offline_mode, Toast.LENGTH_LONG).show();
                                break;
                        }
                    } else {
                        Toast.makeText(activity, AppResources.StringRes.ks_popup_warning_offline_mode, Toast.LENGTH_LONG).show();
                    }
                    break;
                case PURCHASABLE:
                case PURCHASING:
                case NONE:
                    Toast.makeText(activity, AppResources.StringRes.ks_popup_warning_offline_mode, Toast.LENGTH_LONG).show();
                    break;
            }
        } else {
            // Here only the offline-mode preference has been checked, not network availability, so
            // content is requested whatever the issue status.
            KCIssue.requestContent(libraryApp.getSession(), issue, contentType);
        }
    }

    public static void removeIssueContent(Session session, KCIssue issue) {
        // Removes content for every content type by passing null.
        removeIssueContent(session, issue, null);
    }

    public static void removeIssueContent(Session session, KCIssue issue, String contentType) {
        // A null contentType is passed through unchanged to the core removal call.
        KCIssue.removeContent(session, issue, contentType);
    }

    public static void purchaseTerm(Session session, KCTerm term) {
        // Starts the purchase through the core model with the given session.
        KCTerm.purchase(session, term);
    }

    public static void emailSupport(KioskActivity activity, boolean html, EmailHelper.Listener listener) {
        AppSettings settings = activity.getAppConfig();

        String email = settings.getSupportEmail();
        // With no support email configured, the method returns and the listener is never called.
        if (email == null) {
            return;
        }

        KioskCore libraryApp = activity.getLibraryApp();

        String versionName = settings.getVersionName();
        String versionCode = String.valueOf(settings.getVersionCode());

        // The body ends with blank lines and a "--" separator before the support block. A missing
        // version name is replaced with an empty string.
        EmailHelper.sendEmail(
                libraryApp.getSession(),
                email,
                activity.getString(AppResources.StringRes.ks_support_email_title),
                activity.getString(AppResources.StringRes.ks_support_email_content) + "\n\n\n\n--\n\n",
                UiHelper.buildSupportInfo(activity.getSession(), versionName == null ? "" : versionName, versionCode),
                html, listener);
    }
}
