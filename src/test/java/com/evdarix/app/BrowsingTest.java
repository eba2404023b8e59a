package com.evdarix.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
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

/** J2/J3: titles and issues from the backend, the version picker, the empty message, offline start. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    @Test
    public void browsesCatalogThenShowsStoredCatalogOffline() throws Exception {
        Screen screen = Screen.launch();
        tap(screen.activity.getWindow().getDecorView(), "Escapades Hexagone");
        screen.settle(1500);
        // The last version is shown first, with its issue and status.
        List<String> texts = screen.texts();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("English edition", "No. 1 - Discover France", "Télécharger")));

        tap(screen.activity.getWindow().getDecorView(), "English edition");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView versions = picker.getListView();
        versions.performItemClick(null, 0, 0);
        screen.settle(1500);
        texts = screen.texts();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Édition française",
                "N°12 - Automne en Provence", "Acheter 4,99 €", "N°11 - Été en Bretagne", "N°10 - Numéro découverte")));
        // Previews and add-ins hang on their issue, not in the version's list.
        assertFalse(texts.toString(), texts.contains("N°12 - Extrait") || texts.contains("N°10 - Carte des randonnées"));
        assertFalse(texts.contains("No. 1 - Discover France"));

        screen.activity.onBackPressed();
        screen.settle(500);
        tap(screen.activity.getWindow().getDecorView(), "Tables de France");
        screen.settle(1500);
        assertTrue(screen.texts().toString(), screen.texts().contains("Aucun numéro disponible pour cette version."));
        screen.close();

        // Without network nor backend, the stored catalog shows and the user is told.
        ConnectivityManager cm = (ConnectivityManager) screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<AppActivity> again = Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Aucune connexion réseau.", ShadowToast.getTextOfLatestToast());
        tap(again.get().getWindow().getDecorView(), "Escapades Hexagone");
        shadowOf(Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        View cell = find(again.get().getWindow().getDecorView(), "N°12 - Automne en Provence");
        assertTrue(cell != null);
    }

    static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
