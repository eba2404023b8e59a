/*
 * Checks kiosk rules that depend on stored data and timing. It covers which home fragment shows
 * for zero, one or more categories, and that the catalog refresh waits for the interval kept in
 * shared preferences. It also checks that unknown category names trigger one more refresh, that
 * offline mode fetches nothing, and when a version's issue fetch marked as running is trusted or
 * started again. The tests set up these states by writing the activity's and the session's private
 * fields by reflection, so they depend on those field names.
 */
package com.evdarix.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.evdarix.lib.mlkc.core.operations.Operation;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.mlks.kiosk.catalog.CategoryListFragment;
import com.evdarix.mlks.kiosk.titles.KioskTitlesFragment;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Kiosk rules: the kiosk mode by category count, when the catalog refreshes (new categories, offline mode), a stale fetching state. */
@RunWith(RobolectricTestRunner.class)
public class KioskRulesTest {

    @Test
    public void homeShowsNothingTitlesOrCategoryListByCategoryCount() throws Exception {
        // With the backend unreachable, the home choice rests only on the categories written
        // below.
        System.setProperty("kiosk.api.url", "http://127.0.0.1:9");
        // Indexed by the category count: 0 shows no child fragment, 1 the titles, 2 the category
        // list.
        Class<?>[] expected = {null, KioskTitlesFragment.class, CategoryListFragment.class};
        for (int count = 0; count < 3; count++) {
            Realm realm = Realm.getDefaultInstance();
            realm.deleteAll();
            realm.beginTransaction();
            for (int i = 0; i < count; i++) {
                // Each category is created with its primary key, here cat-0 and cat-1.
                realm.createObject(KCCategory.class, "cat-" + i);
            }
            realm.commitTransaction();
            // setup() creates, starts and resumes the activity, which picks its home fragment from
            // the stored categories.
            ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
            Fragment home = controller.get().getSupportFragmentManager().findFragmentByTag("ROOT_FRAGMENT_TAG");
            List<Fragment> shown = home.getChildFragmentManager().getFragments();
            assertEquals(expected[count], shown.isEmpty() ? null : shown.get(0).getClass());
            // Each activity is torn down before the next count is written.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void catalogRefreshesOnlyOnceTheIntervalIsOver() throws Exception {
        Screen screen = Screen.launch();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(KCTitle.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        // With the last refresh still recent, six seconds pass without a fetch, so the deleted
        // titles stay gone.
        screen.settle(6000);
        assertFalse(screen.texts().contains("Escapades Hexagone"));
        // Moving the stored refresh time 600001 ms into the past puts it beyond the interval, so
        // the next check fetches the titles again.
        PreferenceManager.getDefaultSharedPreferences(screen.activity).edit()
                .putLong("SP_LAST_KIOSK_REFRESH_TIME", System.currentTimeMillis() - 600001L).apply();
        screen.settle(6000);
        assertTrue(screen.texts().toString(), screen.texts().contains("Escapades Hexagone"));
        screen.close();
    }

    @Test
    public void newCategoryNamesRefreshOnceMoreThenStopAndOfflineModeFetchesNothing() throws Exception {
        Screen screen = Screen.launch();
        final List<String> fetches = new ArrayList<>();
        // Records the simple class name of each operation the session starts, in order.
        screen.activity.getSession().addOperationListener(new Operation.Listener() {
            public void onOperationStarted(Operation o) {
                fetches.add(o.getClass().getSimpleName());
            }
            public void onOperationProgress(Operation o) {}
            public void onOperationFinished(Operation o) {}
        });
        ((Set<?>) Screen.field(screen.activity, "categoryNames")).remove("Voyages");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen.activity);
        // A zero refresh time makes the catalog due at once.
        prefs.edit().putLong("SP_LAST_KIOSK_REFRESH_TIME", 0L).apply();
        screen.settle(8000);
        assertEquals("[KCFetchTitlesOperation, KCFetchCategoriesOperation, KCFetchIssuesOperation, "
                + "KCFetchCategoriesOperation, KCFetchIssuesOperation]", fetches.toString());

        // Offline mode: nothing is fetched, the notices show.
        fetches.clear();
        prefs.edit().putLong("SP_LAST_KIOSK_REFRESH_TIME", 0L).putBoolean("SP_OFFLINE_MODE_ENABLED", true).apply();
        // Going through stop and start makes the activity check for a refresh again, now with
        // offline mode on.
        screen.controller.pause().stop().start().resume();
        screen.settle(3000);
        assertEquals("Aucune connexion réseau.", ShadowToast.getTextOfLatestToast());
        screen.tap("Escapades Hexagone");
        screen.settle(2000);
        assertTrue(fetches.isEmpty());
        screen.find("Mode hors ligne : le kiosque n'est pas mis à jour."); // fails when not shown
        screen.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void issueListFetchesAgainOnlyWhenTheFetchingStateIsStale() throws Exception {
        Screen screen = Screen.launch();
        Session session = screen.activity.getSession();
        KCVersion version = Realm.getDefaultInstance().where(KCVersion.class).equalTo("objectId", "ver-tdf").findFirst();
        long interval = screen.activity.getAppConfig().getIssueFetchInterval();
        // Worked example: at 1.5 intervals the age is under 2 intervals, so the marked fetch is
        // trusted and the state stays FETCHING; at 3 intervals it is stale, so a new fetch runs
        // and ends IDLE.
        for (long age : new long[]{interval * 3 / 2, interval * 3}) {
            ((Set<String>) Screen.field(session, "fetchingVersions")).add("ver-tdf");
            ((Map<String, Long>) Screen.field(session, "lastFetchTimes")).put("ver-tdf", System.currentTimeMillis() - age);
            screen.tap("Tables de France");
            screen.settle(1500);
            // Within two intervals the running fetch is trusted; past them it is started again.
            assertEquals(age > 2 * interval ? KCVersion.FetchingState.IDLE : KCVersion.FetchingState.FETCHING,
                    KCVersion.getFetchingstate(session, version));
            screen.activity.onBackPressed();
            screen.settle(300);
        }
        // Back while a fetch is under way: the stand-in holds it until the screen is gone.
        ((Map<String, Long>) Screen.field(session, "lastFetchTimes")).put("ver-tdf", 0L);
        // Holding the backend's monitor keeps that fetch from being answered until after back is
        // pressed.
        synchronized (screen.backend) {
            screen.tap("Tables de France");
            screen.settle(300);
            screen.activity.onBackPressed();
            screen.settle(1000);
        }
        // Once the monitor is released, the held fetch ends after the screen is gone, and this
        // settle lets it finish before closing.
        screen.settle(500);
        screen.close();
    }
}
