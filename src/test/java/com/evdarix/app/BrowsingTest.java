/*
 * Runs AppActivity under Robolectric against the backend held by Screen, whose address the app
 * reads from the kiosk.api.url system property. The single test walks one path: it opens a title,
 * then switches versions through the picker while that property points where nothing listens, so
 * only stored issues can show. It then goes back, opens an empty version, closes the screen and
 * starts a fresh activity with no active network. Screen.settle lets the main looper and
 * background work run for the given milliseconds and must follow each tap before texts are read.
 */
package com.evdarix.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Titles and issues from the backend, the version picker, the empty message, offline start. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    @Test
    public void browsesCatalogThenShowsStoredCatalogOffline() throws Exception {
        Screen screen = Screen.launch();
        screen.tap("Escapades Hexagone");
        // The title's issues come from the backend, so the screen is settled before its texts are
        // read.
        screen.settle(1500);
        // The last version is shown first, with its issue and status.
        List<String> texts = screen.texts();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("English edition", "No. 1 - Discover France", "Télécharger")));

        screen.tap("English edition");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView versions = picker.getListView();
        // The picked version's fetch fails (nothing listens there): its stored issues show.
        System.setProperty("kiosk.api.url", "http://127.0.0.1:1");
        // Position 0 is the picker's first entry; the assertions below show it is the French
        // edition.
        versions.performItemClick(null, 0, 0);
        screen.settle(1500);
        // Restored right after the settle so every later fetch reaches the backend again.
        System.setProperty("kiosk.api.url", screen.backend.url());
        texts = screen.texts();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Édition française",
                "N°12 - Automne en Provence", "Acheter 4,99 €", "N°11 - Été en Bretagne", "N°10 - Numéro découverte")));
        // Previews and add-ins hang on their issue, not in the version's list.
        assertFalse(texts.toString(), texts.contains("N°12 - Extrait") || texts.contains("N°10 - Carte des randonnées"));
        assertFalse(texts.contains("No. 1 - Discover France"));

        screen.activity.onBackPressed();
        screen.settle(500);
        // Back on the catalog, only the category views of the shown list hear column changes.
        Object list = screen.activity.getCurrentFragment().getChildFragmentManager().getFragments().get(0);
        for (Object view : (List<?>) Screen.field(list, "categoryViews")) {
            assertTrue(((View) view).isAttachedToWindow());
        }
        screen.tap("Tables de France");
        screen.settle(1500);
        assertTrue(screen.texts().toString(), screen.texts().contains("Aucun numéro disponible pour cette version."));
        // Closed before the offline part so the first activity no longer runs alongside the
        // second.
        screen.close();

        // Without network nor backend, the stored catalog shows and the user is told.
        ConnectivityManager cm = (ConnectivityManager) screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline from the start.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<AppActivity> again = Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Aucune connexion réseau.", ShadowToast.getTextOfLatestToast());
        Screen.tap(again.get().getWindow().getDecorView(), "Escapades Hexagone");
        shadowOf(Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS);
        // idleFor only advances the main looper's clock, so the sleep gives background threads
        // real time, and the final idle delivers what they posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // find fails when the view is not shown
        Screen.find(again.get().getWindow().getDecorView(), TextView.class, "N°12 - Automne en Provence");
    }
}
