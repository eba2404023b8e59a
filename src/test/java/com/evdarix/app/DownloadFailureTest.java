package com.evdarix.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.actions.IssueActions;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J6: the failures of a download (codes 42, 43, -42303) and their messages. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFailureTest {

    private Screen screen;

    @Before
    public void launch() throws Exception {
        screen = Screen.launch();
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void failuresShowTheirMessages() throws Exception {
        Session session = screen.activity.getSession();
        KCIssue issue = RealmHelper.getRealm().where(KCIssue.class).equalTo("objectId", "iss-rdf-4").findFirst();
        KCIssueRelease release = KCIssue.getDefaultRelease(session, issue);
        long size = release.getSize();

        // 42: the archive is larger than the free space
        setSize(release, Long.MAX_VALUE);
        IssueActions.downloadIssue(screen.activity, issue);
        screen.settle(1000);
        assertEquals("Espace libre insuffisant pour télécharger ce numéro.", ShadowToast.getTextOfLatestToast());
        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, KCIssueRelease.getStatus(release));
        setSize(release, size);

        // 43: the storage folder cannot be made
        File folder = session.getReleasesFolder();
        Session.delete(folder);
        assertTrue(folder.createNewFile());
        IssueActions.downloadIssue(screen.activity, issue);
        screen.settle(1000);
        assertTrue(shows(screen.activity.getWindow().getDecorView(), "Le stockage n'est pas disponible."));
        assertTrue(folder.delete());

        // -42303: the backend refuses a fourth download of the issue to this device
        for (int i = 0; i < 3; i++) {
            IssueActions.downloadIssue(screen.activity, issue);
            screen.settle(1500);
            assertEquals(KCIssueRelease.Status.AVAILABLE, KCIssueRelease.getStatus(release));
            IssueActions.removeIssueContent(session, issue);
            screen.settle(500);
        }
        IssueActions.downloadIssue(screen.activity, issue);
        screen.settle(1500);
        assertEquals("Vous avez atteint le nombre maximal de téléchargements pour ce numéro.", ShadowToast.getTextOfLatestToast());
        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, KCIssueRelease.getStatus(release));
    }

    private static void setSize(KCIssueRelease release, long size) {
        Realm realm = RealmHelper.getRealm();
        realm.beginTransaction();
        release.setSize(size);
        realm.commitTransaction();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
