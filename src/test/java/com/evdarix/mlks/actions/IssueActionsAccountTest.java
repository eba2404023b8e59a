/*
 * Drives IssueActions.loginMember and logout on ScreenTestBase's activity and reads each outcome
 * from the latest alert dialog and from Realm. Every action is followed by screen.settle so the
 * request and the dialog it raises have finished before the assertions run. dialogMessage
 * dismisses each dialog it reads, so the next attempt's dialog is the latest one.
 */
package com.evdarix.mlks.actions;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.evdarix.app.ScreenTestBase;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** IssueActions.loginMember and logout: refusals, offline, sign-out during a download. */
@RunWith(RobolectricTestRunner.class)
public class IssueActionsAccountTest extends ScreenTestBase {

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void refusedSignInsShowTheirMessages() throws Exception {
        // An empty login is expected to get the same refusal message as a wrong password, and no
        // KCMember row may be stored.
        IssueActions.loginMember(screen.activity, "", "escapade");
        screen.settle(500);
        assertEquals("Identifiant ou mot de passe incorrect.", dialogMessage());
        assertEquals(0, Realm.getDefaultInstance().where(KCMember.class).count());

        IssueActions.loginMember(screen.activity, "lecteur@example.com", "faux");
        screen.settle(2000);
        assertEquals("Identifiant ou mot de passe incorrect.", dialogMessage());
        assertNull(KCMember.getMainAuthenticatedMember());

        // With the offline-mode preference on, sign-in fails with the network message even with
        // the credentials that succeed in the download test.
        PreferenceManager.getDefaultSharedPreferences(screen.activity).edit().putBoolean("SP_OFFLINE_MODE_ENABLED", true).commit();
        IssueActions.loginMember(screen.activity, "lecteur@example.com", "escapade");
        screen.settle(2000);
        assertEquals("No network connection", dialogMessage());
        assertNull(KCMember.getMainAuthenticatedMember());
    }

    @Test
    public void signOutDuringDownloadAsksThenRemovesTheContent() throws Exception {
        IssueActions.loginMember(screen.activity, "lecteur@example.com", "escapade");
        screen.settle(2000);
        File content = new File(screen.activity.getFilesDir(), "partial");
        content.mkdirs();
        Realm realm = Realm.getDefaultInstance();
        KCIssueRelease release = realm.where(KCIssueRelease.class).equalTo("objectId", "rel-esh-12").findFirst();
        // The release's status and content path are changed inside a transaction, as Realm
        // requires for writes to stored objects.
        realm.beginTransaction();
        release.setStatus(KCIssueRelease.Status.DOWNLOADING);
        release.setContentPath(content.getPath());
        realm.commitTransaction();

        IssueActions.logout(screen.activity);
        screen.settle(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the confirmation dialog is open the member is still signed in; sign-out happens
        // only after the positive button.
        assertTrue(KCMember.getMainAuthenticatedMember() != null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle(2000);

        assertNull(KCMember.getMainAuthenticatedMember());
        // Confirming signs the member out, resets the release from DOWNLOADING to NONE and deletes
        // its partial content folder.
        assertEquals(KCIssueRelease.Status.NONE, KCIssueRelease.getStatus(release));
        assertFalse(content.exists());
    }
}
