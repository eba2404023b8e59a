/*
 * Walks one reading journey end to end against the test backend: choose the magazine and its
 * edition, look at an issue's details and summary, download it, open it in PdfReaderActivity, tap
 * a page, open an article from the reader's summary and use the article toolbar. Each step needs
 * the state the previous one left, so a settle after each tap gives the looper and the backend
 * time to finish before the next lookup. Events are recorded from the start and checked together
 * at the end. toolbar finds the shown ArticleToolbar by walking the reader's views.
 */
package com.evdarix.app;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.ReaderView;
import com.evdarix.lib.pdfreader.ui.articles.ArticleToolbar;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.mlks.core.events.AppEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new user opens a free issue's details and summary, downloads it and reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadIssueTest extends ScreenTestBase {

    @Test
    public void readsDownloadedIssue() throws Exception {
        // Called before the first tap because the list only receives events emitted after it
        // subscribes.
        List<AppEvent.EventType> events = screen.recordEvents();
        screen.tap("Escapades Hexagone");
        screen.settle(1000);
        screen.tap("English edition");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        screen.settle(1000);

        // details: its card, then the summary button once its articles came
        screen.tap("N°10 - Numéro découverte");
        screen.settle(1000);
        assertEquals("N°10 - Numéro découverte", screen.toolbarTitle());
        // The details screen must show its three actions before the summary can be opened.
        assertTrue(screen.texts().containsAll(Arrays.asList("Télécharger", "Sommaire", "Suppléments")));
        screen.tap("Sommaire");
        screen.settle(500);
        // The summary lists a section, an article title and its lead line for each article, in
        // view order, so the exact list also checks the order.
        assertEquals(Arrays.asList("Escapades", "Les villages perchés du Luberon", "Gordes, Bonnieux et Lacoste, de colline en colline.",
                "Pratique", "Le carnet pratique", "Adresses, horaires et itinéraires."), screen.texts());
        // Back leaves the summary for the details screen, where the download button is.
        screen.activity.onBackPressed();
        screen.settle(500);

        // download, then read
        screen.tap("Télécharger");
        // The longer wait lets the download finish, after which the button offers Lire instead.
        screen.settle(3000);
        screen.tap("Lire");
        screen.settle(500);
        // Robolectric does not launch the reader; its start intent is taken from the activity and
        // the reader is built from it by hand.
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), intent.getComponent().getClassName());
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get();
        ReaderView view = reader.getReaderView();
        // The reader shows a title joining the issue name and the magazine name with " - ".
        assertTrue(Screen.texts(view).contains("N°10 - Numéro découverte - Escapades Hexagone"));
        // moveToPage takes a zero-based index: 2 is page 3, the one with the video box.
        view.moveToPage(2);
        screen.settle(200);
        // a tap on page 3's video box
        ViewGroup pages = (ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(1);
        // The canvas has no bitmap; only the draw pass over the window matters, not its pixels.
        reader.getWindow().getDecorView().draw(new android.graphics.Canvas());
        // A DOWN then an UP at the centre of the page container make a tap, which must reach the
        // video box for READER_OPEN_VIDEO to appear in the events.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pages.getWidth() / 2f, pages.getHeight() / 2f, 0));
        }

        // summary, an article, its toolbar
        reader.showSummary();
        // subList(1, 7) skips the first shown text and takes the next six summary entries.
        assertEquals(Arrays.asList("Escapades", "Les villages perchés du Luberon", "Trois jours en baie de Somme",
                "Gourmandises", "La table du mois", "Le carnet pratique"), Screen.texts(view).subList(1, 7));
        Screen.tap(view, "La table du mois");
        screen.settle(200);
        // Tapping a summary entry opens its article, whose mid is art-3, and expands the article
        // panel.
        assertEquals("art-3", reader.getCurrentArticle().getMid());
        assertTrue(reader.isArticleExpanded());
        ArticleWebView web = view.getArticlesViewPager().getCurrentArticleWebView();
        // The article web view loads the HTML file named after the mid under issue/articles.
        assertTrue(web.getUrl().endsWith("/issue/articles/art-3.html"));
        ViewGroup toolbar = toolbar(view);
        // Toolbar buttons are reached by index: 2 raises text zoom by 10, 1 lowers it by 10, 3
        // shares, 4 collapses the article and 0 closes it; reading the zoom first makes the checks
        // hold whatever the starting value is.
        int zoom = web.getSettings().getTextZoom();
        toolbar.getChildAt(2).performClick();
        assertEquals(zoom + 10, web.getSettings().getTextZoom());
        toolbar.getChildAt(1).performClick();
        assertEquals(zoom, web.getSettings().getTextZoom());
        toolbar.getChildAt(3).performClick();
        // Sharing starts a chooser whose wrapped intent carries the article as plain text with the
        // HTML tags removed.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("La table du mois"));
        assertFalse(share.getStringExtra(Intent.EXTRA_TEXT).contains("<"));
        toolbar.getChildAt(4).performClick();
        assertFalse(reader.isArticleExpanded());
        toolbar.getChildAt(0).performClick();
        assertNull(reader.getCurrentArticle());
        assertFalse(view.isPanelOpen());
        // containsAll passes whatever other events were emitted and in whatever order these four
        // came.
        assertTrue(events.containsAll(Arrays.asList(AppEvent.EventType.CORE_PRESENT_READER,
                AppEvent.EventType.READER_MOVE_TO_PAGE, AppEvent.EventType.READER_OPEN_VIDEO, AppEvent.EventType.READER_OPEN_ARTICLE)));
    }

    /**
     * Depth-first search for the first ArticleToolbar that isShown, meaning it and all its
     * ancestors are visible, so hidden toolbars are passed over; returns null when none is shown.
     */
    static ViewGroup toolbar(View view) {
        if (view instanceof ArticleToolbar && view.isShown()) return (ViewGroup) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
