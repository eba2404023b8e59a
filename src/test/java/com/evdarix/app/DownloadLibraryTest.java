/*
 * Exercises issue downloads end to end. It starts them from the issue cells and from the actions,
 * checks add-ins that follow their issue and the preview button's progress, and covers the
 * messages for full storage, a missing folder and a refused download. It also covers the library's
 * local tab with its multi-selection and deletion. Each test gets its screen from ScreenTestBase
 * and reads the session in its own @Before, which JUnit runs after the superclass's. Helpers find
 * an issue cell's action button by issue id and rewrite a release's stored size through
 * ModelMapper.
 */
package com.evdarix.app;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdarix.lib.mlkc.core.operations.ModelMapper;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.core.data.downloads.ReleaseManager;
import com.evdarix.mlks.core.events.AppEvent;
import com.evdarix.mlks.core.ui.cells.IssueCellView;
import com.evdarix.mlks.core.ui.selection.SelectableIssueView;
import com.evdarix.mlks.fragments.kiosk.issue.IssueDetailsFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads from the issue cells, add-ins, preview progress, their failures, the library's local tab, its selection and deletion. */
@RunWith(RobolectricTestRunner.class)
public class DownloadLibraryTest extends ScreenTestBase {

    /**
     * Filled before each test from the launched activity; the tests use it to resolve default
     * releases and their content folders.
     */
    private Session session;

    @Before
    public void readSession() {
        session = screen.activity.getSession();
    }

    @Test
    public void freeIssueIsDownloadedListedInLibraryAndDeletedThere() throws Exception {
        // The title's issue list: the free issue's action starts its download, the cell follows it
        Screen.tap(content(), "Routes de France");
        // The title's issue list is fetched from the backend before its cells exist.
        screen.settle(2000);
        assertEquals("Télécharger", action("iss-rdf-4").getText().toString());
        synchronized (screen.backend) { // the stand-in answers one request at a time: it holds the download here
            action("iss-rdf-4").performClick();
            // Polls up to 500 times, about five seconds, advancing the main looper 10 ms and
            // sleeping 10 ms so the download thread can post its state.
            for (int i = 0; i < 500 && !action("iss-rdf-4").getText().toString().equals("Téléchargement…"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            // While this thread holds the backend's monitor the download cannot complete, so the
            // in-progress label must be visible here.
            assertEquals("Téléchargement…", action("iss-rdf-4").getText().toString());
        }
        screen.settle(2000);
        // Once the monitor is released the download finishes and the cell's action turns to the
        // reading label.
        assertEquals("Lire", action("iss-rdf-4").getText().toString());
        KCIssue issue = Screen.issue("iss-rdf-4");
        File files = new File(KCIssue.getDefaultRelease(session, issue).getContentPath());
        assertTrue(new File(files, "issue/issue.pdf").isFile());

        // A paid issue without a right is not handed out
        KCIssue paid = Screen.issue("iss-rdf-5");
        IssueActions.downloadIssue(screen.activity, paid);
        // Calling the release download directly, with false as third argument, checks that this
        // lower level also refuses the issue, not only IssueActions.
        KCIssueRelease.download(session, KCIssue.getDefaultRelease(session, paid), false);
        screen.settle(2000);
        assertEquals(KCIssueRelease.Status.NONE, KCIssueRelease.getStatus(KCIssue.getDefaultRelease(session, paid)));

        // The library's local tab, newest first: this issue and the latest one, downloaded at start
        screen.openMenu("Mes éditions");
        screen.settle(500);
        List<String> texts = screen.texts();
        // Index 2 is the first issue title among the texts, so the issue just downloaded comes
        // before the start-up one.
        assertTrue(texts.toString(), texts.indexOf("N°4 - Cols des Alpes") == 2 && texts.indexOf("No. 1 - Discover France") > 2);
        assertFalse(texts.toString(), texts.contains("N°5 - La route des vins"));
        File latest = new File(KCIssue.getDefaultRelease(session, Screen.issue("iss-esh-en-1")).getContentPath());
        assertTrue(new File(latest, "manifest.xml").isFile());

        // Long press selects, a tap adds the other, delete with the count removes both
        List<AppEvent.EventType> events = screen.recordEvents();
        // Only SelectableIssueView instances are library cards; other views in the content tree
        // are skipped.
        List<View> items = new ArrayList<>();
        for (View v : Screen.all(content())) {
            if (v instanceof SelectableIssueView) {
                items.add(v);
            }
        }
        // Each card is one issue cell high, not the list's height
        assertEquals(screen.activity.getAppConfig().getIssueCellHeight(screen.activity), items.get(0).getHeight());
        // A long press starts the action mode, whose menu is then read through the tab's
        // actionMode field by reflection.
        items.get(0).performLongClick();
        Menu actions = ((android.view.ActionMode) Screen.field(screen.libraryTab(0), "actionMode")).getMenu();
        actions.performIdentifierAction(2, 0); // deselect all
        // The first menu item's title carries the selection count and follows each change.
        assertEquals("Supprimer (0)", actions.getItem(0).getTitle().toString());
        items.get(1).performClick();
        assertEquals("Supprimer (1)", actions.getItem(0).getTitle().toString());
        actions.performIdentifierAction(1, 0); // select all
        screen.settle(200);
        // Tapping the title with count 2 deletes both selected issues, giving one
        // LIBRARY_DELETE_ISSUE event per issue.
        screen.tap("Supprimer (2)");
        screen.settle(2000);
        assertEquals(2, Collections.frequency(events, AppEvent.EventType.LIBRARY_DELETE_ISSUE));
        assertFalse(files.exists() || latest.exists());
        // Deleting removes the content folder and puts the release back to DOWNLOADABLE, so it can
        // be downloaded again.
        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, KCIssueRelease.getStatus(KCIssue.getDefaultRelease(session, issue)));
        assertEquals(2, screen.texts().indexOf("Aucun numéro dans votre bibliothèque."));

        // A newer issue that joins the library while one is selected clears the selection, so delete removes neither
        IssueActions.downloadIssue(screen.activity, Screen.issue("iss-esh-en-1"));
        screen.settle(2000);
        // With only the start-up issue in the library, this long press selects it before the newer
        // issue arrives.
        Screen.find(content(), SelectableIssueView.class, null).performLongClick();
        IssueActions.downloadIssue(screen.activity, issue);
        screen.settle(2000);
        ((android.view.ActionMode) Screen.field(screen.libraryTab(0), "actionMode")).getMenu().performIdentifierAction(0, 0);
        screen.settle(500);
        assertTrue(files.exists() && latest.exists());
    }

    @Test
    public void addInsFollowTheirIssueAndPreviewProgressReachesItsButton() throws Exception {
        // This preference makes an issue's download also fetch its add-ins, which the assertion on
        // the add-in's release checks.
        PreferenceManager.getDefaultSharedPreferences(screen.activity).edit().putBoolean("AUTO_DOWNLOAD_ADDINS_TITLE", true).apply();
        IssueActions.downloadIssue(screen.activity, Screen.issue("iss-esh-10"));
        screen.settle(3000);
        assertEquals(KCIssueRelease.Status.AVAILABLE, KCIssueRelease.getStatus(KCIssue.getDefaultRelease(session, Screen.issue("iss-esh-10-carte"))));

        // The preview button of the issue details hears its release's download through ReleaseManager
        screen.activity.showFragment(IssueDetailsFragment.newInstance(Screen.issue("iss-esh-12")));
        screen.settle(1000);
        TextView preview = Screen.find(content(), TextView.class, "Aperçu");
        preview.performClick();
        screen.settle(2000);
        KCIssueRelease release = KCIssue.getDefaultRelease(session, Screen.issue("iss-esh-12-preview"));
        assertEquals(KCIssueRelease.Status.AVAILABLE, KCIssueRelease.getStatus(release));
        // The preview's parent layout holds the progress fields and the listeners, all read by
        // reflection.
        View layout = (View) preview.getParent();
        // Both fields equal the release size only when the progress passed on by ReleaseManager
        // reached the layout right to the end.
        assertEquals(release.getSize(), Screen.field(layout, "progressTotal"));
        assertEquals(release.getSize(), Screen.field(layout, "progressPosition"));
        // Leaving the details, the layout is no longer held by the release manager nor the issue.
        screen.activity.onBackPressed();
        screen.settle(500);
        // After leaving the details, the layout's listener must be in none of the manager's
        // per-release lists, so a gone view gets no more progress.
        Object releaseListener = Screen.field(layout, "releaseListener");
        for (Object held : ((Map<?, ?>) Screen.field(ReleaseManager.getInstance(session), "listeners")).values()) {
            assertFalse(((List<?>) held).contains(releaseListener));
        }
        // The same holds for the issue's own Realm listener list.
        assertFalse(((List<?>) Screen.field(Screen.issue("iss-esh-12"), "realmListeners")).contains(Screen.field(layout, "issueListener")));
    }

    @Test
    public void downloadFailuresShowTheirMessages() throws Exception {
        KCIssue issue = Screen.issue("iss-rdf-4");
        KCIssueRelease release = KCIssue.getDefaultRelease(session, issue);
        // Kept to restore the real size once the free-space case is done.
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
        // A plain file at the folder's path makes creating the folder fail.
        assertTrue(folder.createNewFile());
        IssueActions.downloadIssue(screen.activity, issue);
        screen.settle(1000);
        screen.find("Le stockage n'est pas disponible."); // fails when not shown
        // Removed so the following downloads can create the folder again.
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

    /**
     * Rewrites the size of the stored release with this objectId, which the free-space check then
     * reads.
     */
    private static void setSize(KCIssueRelease release, long size) throws Exception {
        ModelMapper.map(RealmHelper.getRealm(), KCIssueRelease.class, new JSONObject().put("objectId", release.getObjectId()).put("size", size));
    }

    private View content() {
        return screen.activity.findViewById(android.R.id.content);
    }

    /**
     * Walks every view under the content root and returns the first Button inside the cell whose
     * issue has this id; cells without an issue are skipped, and no match fails the test with the
     * id as message.
     */
    private Button action(String issueId) {
        for (View v : Screen.all(content())) {
            if (v instanceof IssueCellView && ((IssueCellView) v).getIssue() != null
                    && issueId.equals(((IssueCellView) v).getIssue().getObjectId())) {
                return Screen.find(v, Button.class, null);
            }
        }
        throw new AssertionError(issueId);
    }
}
