/*
 * Answers two kinds of question for the kiosk core: whether any stored release is still in flight,
 * by counting matching records in the default Realm, and whether the device has a connected
 * network, optionally Wi-Fi. Both network checks share one lookup of the active network.
 */
package com.evdarix.lib.mlkc.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdarix.lib.mlkc.model.KCIssueRelease;

/** Device and store checks of the kiosk core. */
public final class CoreUtils {

    /** True while a release is queued, downloading or installing. */
    public static boolean hasActiveDownloads() {
        // The three status tests are joined with or(), so a release in any one of them counts; the
        // query runs on the Realm that RealmHelper hands out.
        return RealmHelper.getRealm().where(KCIssueRelease.class)
                .equalTo("rawStatus", KCIssueRelease.Status.QUEUED.toInt())
                .or().equalTo("rawStatus", KCIssueRelease.Status.DOWNLOADING.toInt())
                .or().equalTo("rawStatus", KCIssueRelease.Status.INSTALLING.toInt())
                .count() > 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like no active network, so both checks then
        // answer false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
