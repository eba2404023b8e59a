package com.evdarix.app;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.core.events.AppEvent;
import com.evdarix.mlks.core.ui.cells.IssueCellView;
import com.evdarix.mlks.core.ui.selection.SelectableIssueView;
import com.evdarix.standalone.app.detoursenfrancemagazine.R;

import io.reactivex.functions.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6 + J8: a free issue downloaded from its cell, listed in the library, selected and deleted there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadLibraryJobTest {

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
    public void freeIssueIsDownloadedReadFromLibraryAndDeletedThere() throws Exception {
        // The title's issue list: the free issue's action starts its download, the cell follows it
        click(find(content(), "Routes de France"));
        screen.settle(2000);
        final Button action = button(cell("iss-rdf-4"));
        assertEquals("Télécharger", action.getText().toString());
        final List<String> shown = new ArrayList<>();
        action.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s.toString())) {
                    shown.add(s.toString());
                }
            }
        });
        action.performClick();
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shown.retainAll(Arrays.asList("En attente", "Téléchargement…", "Installation…", "Lire"));
        assertTrue(shown.toString(), shown.size() > 1);
        assertEquals(shown.toString(), "Lire", shown.get(shown.size() - 1));
        Session session = screen.activity.getSession();
        KCIssue issue = issue("iss-rdf-4");
        File files = new File(KCIssue.getDefaultRelease(session, issue).getContentPath());
        assertTrue(new File(files, "issue/issue.pdf").isFile());
        assertTrue(new File(files, "issue/articles/art-1.html").isFile());

        // A paid issue without a right is not handed out
        KCIssue paid = issue("iss-rdf-5");
        IssueActions.downloadIssue(screen.activity, paid);
        KCIssueRelease.download(session, KCIssue.getDefaultRelease(session, paid), false);
        screen.settle(2000);
        assertEquals(KCIssueRelease.Status.NONE, KCIssueRelease.getStatus(KCIssue.getDefaultRelease(session, paid)));
        assertFalse(paid.getInLibrary());

        // The library's local tab: this issue and the latest one, downloaded at start
        Menu menu = ((NavigationView) screen.activity.findViewById(R.id.nav_view_left)).getMenu();
        menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
        screen.settle(1000);
        List<String> texts = screen.texts();
        assertTrue(texts.toString(), texts.indexOf("N°4 - Cols des Alpes") < texts.indexOf("No. 1 - Discover France"));
        File latest = new File(KCIssue.getDefaultRelease(session, issue("iss-esh-en-1")).getContentPath());
        assertTrue(new File(latest, "manifest.xml").isFile());

        // Long press selects, a tap adds the other, delete with the count removes both
        final List<AppEvent> deleted = new ArrayList<>();
        screen.activity.getActionSubject().subscribe(new Consumer<AppEvent>() {
            @Override
            public void accept(AppEvent event) {
                if (event.getType() == AppEvent.EventType.LIBRARY_DELETE_ISSUE) {
                    deleted.add(event);
                }
            }
        });
        List<View> items = new ArrayList<>();
        for (View v : all(content())) {
            if (v instanceof SelectableIssueView) {
                items.add(v);
            }
        }
        items.get(0).performLongClick();
        items.get(1).performClick();
        screen.settle(200);
        click(find(screen.activity.getWindow().getDecorView(), "Supprimer (2)"));
        screen.settle(2000);
        assertEquals(2, deleted.size());
        assertFalse(files.exists());
        assertFalse(latest.exists());
        assertFalse(issue.getInLibrary());
        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, KCIssueRelease.getStatus(KCIssue.getDefaultRelease(session, issue)));
        assertTrue(screen.texts().toString(), screen.texts().indexOf("Aucun numéro dans votre bibliothèque.") == 2);
    }

    private View content() {
        return screen.activity.findViewById(android.R.id.content);
    }

    private KCIssue issue(String id) {
        return RealmHelper.getRealm().where(KCIssue.class).equalTo("objectId", id).findFirst();
    }

    private IssueCellView cell(String issueId) {
        for (View v : all(content())) {
            if (v instanceof IssueCellView && ((IssueCellView) v).getIssue() != null
                    && issueId.equals(((IssueCellView) v).getIssue().getObjectId())) {
                return (IssueCellView) v;
            }
        }
        throw new AssertionError("no cell of " + issueId + " in " + screen.texts());
    }

    private static Button button(View root) {
        for (View v : all(root)) {
            if (v instanceof Button) {
                return (Button) v;
            }
        }
        return null;
    }

    private static View find(View root, String text) {
        for (View v : all(root)) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static void click(View v) {
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup && views.get(i).getVisibility() == View.VISIBLE) {
                ViewGroup g = (ViewGroup) views.get(i);
                for (int j = 0; j < g.getChildCount(); j++) {
                    views.add(g.getChildAt(j));
                }
            }
        }
        return views;
    }
}
