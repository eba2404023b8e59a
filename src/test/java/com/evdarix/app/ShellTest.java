/*
 * Checks AppActivity's shell: the lifecycle events at launch, the side menu and its ids, the order
 * in which back closes drawers, side panel and screens, deep links, shortcuts and the search
 * drawer. Screens are driven through the activity's own methods and its NavigationView menu, while
 * the DrawerLayout found before each test is stepped by slide, which advances looper time and
 * calls computeScroll until drawer animations end. Lifecycle events are read back from log lines
 * tagged CoreEventObserver. Some tests build a second AppActivity beside the launched one; both
 * share the app's stored state, so launch counts and the welcome dialog depend on the earlier
 * launch.
 */
package com.evdarix.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evdarix.mlks.fragments.kiosk.issue.IssueDetailsFragment;
import com.evdarix.mlks.kiosk.KioskHomeFragment;
import com.evdarix.mlks.library.LibraryPagerFragment;
import com.evdarix.mlks.ui.web.WebFragment;
import com.evdarix.mlks.utils.DeepLinkHandler;
import com.evdarix.standalone.app.detoursenfrancemagazine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, side menu, back, deep links and search, run through AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest extends ScreenTestBase {

    private DrawerLayout drawer;

    @Before
    public void findDrawer() {
        drawer = screen.activity.findViewById(R.id.drawer_layout);
    }

    /** Runs the drawers' slides to their end, as the frames of a device do. */
    private void slide() {
        // 20 steps of 50 ms give a second of looper time; computeScroll lets the drawer continue
        // its settle on each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The APP_ events the app logged, in order. */
    private static List<String> appEvents() {
        List<String> events = new ArrayList<>();
        // Only messages starting with APP_ are kept; ShadowLog keeps every line until cleared,
        // which is why the test clears it before each phase it checks.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CoreEventObserver")) {
            if (item.msg.startsWith("APP_")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    @Test
    public void launchEmitsEventsOpensFirstEntryWithCatalogAndWelcomesOnce() throws Exception {
        // On first launch the events go create, launch count 1, start, first start, then resume.
        assertEquals(Arrays.asList("APP_CREATE", "APP_N_LAUNCH nbLaunch=1", "APP_START", "APP_FIRST_START", "APP_RESUME"),
                appEvents());
        assertTrue(screen.activity.getCurrentFragment() instanceof KioskHomeFragment);
        assertEquals("Kiosque", screen.toolbarTitle());
        // The side menu from the settings, the catalog from the backend
        List<String> menu = screen.menuEntries();
        assertEquals("Kiosque", menu.get(0));
        assertTrue(menu.toString(), menu.contains("Mes éditions"));
        List<String> texts = screen.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Voyages", "Gastronomie", "Escapades Hexagone", "Tables de France")));
        // The welcome dialog is only shown on the first launch.
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertTrue(((TextView) welcome.findViewById(android.R.id.message)).getText().toString().startsWith("Vous avez téléchargé"));
        welcome.dismiss();

        ShadowLog.clear();
        ActivityController<AppActivity> again = Robolectric.buildActivity(AppActivity.class).setup();
        screen.settle(500);
        // The second launch counts 2, logs no APP_FIRST_START and shows no new dialog, so the
        // latest dialog is still the dismissed welcome.
        assertEquals(Arrays.asList("APP_CREATE", "APP_N_LAUNCH nbLaunch=2", "APP_START", "APP_RESUME"), appEvents());
        assertSame(welcome, ShadowDialog.getLatestDialog());
        // Recreated, as on rotation, the activity keeps its screen and emits to observers of its own again.
        ((NavigationView) again.get().findViewById(R.id.nav_view_left)).getMenu().performIdentifierAction(1, 0);
        screen.settle(500);
        // Menu id 1 opened the library on the second activity, which lists the issue named below.
        List<String> library = Screen.texts(again.get().findViewById(R.id.app_main_container));
        assertTrue(library.toString(), library.contains("No. 1 - Discover France"));
        ShadowLog.clear();
        // recreate pauses and stops the activity and builds a new one through resume; the log
        // shows no destroy event, the count goes to 3 and the library screen comes back with the
        // same texts.
        again.recreate();
        screen.settle(500);
        assertEquals(library, Screen.texts(again.get().findViewById(R.id.app_main_container)));
        assertEquals(Arrays.asList("APP_PAUSE", "APP_STOP", "APP_CREATE", "APP_N_LAUNCH nbLaunch=3", "APP_START", "APP_RESUME"), appEvents());
        // Stopping empties the app's cache folder.
        java.io.File cached = new java.io.File(screen.activity.getCacheDir(), "covers/a.png");
        // mkdirs and createNewFile return true only when they create something, so this also shows
        // the folder was not there before.
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        again.pause().stop();
        // After stop the cache folder exists but holds no entries; list() on a missing folder
        // would return null and the length read would throw.
        assertEquals(0, screen.activity.getCacheDir().list().length);
        // The second activity is ended here since only the launched Screen is closed after the
        // test.
        again.destroy();
    }

    @Test
    public void sideMenuIdsArePositionsAndEntriesOpenTheirScreens() throws Exception {
        NavigationView nav = screen.activity.findViewById(R.id.nav_view_left);
        // The drawer header shows the magazine name, the same text as the notification title.
        assertEquals("Escapades Hexagone", ((TextView) nav.getHeaderView(0)).getText().toString());
        Menu menu = nav.getMenu();
        // [Kiosque, Mes éditions, Mon compte, null, Restaurer mes achats, ...]: the null entry takes id 3.
        assertEquals(2, menu.getItem(2).getItemId());
        assertEquals(0, menu.getItem(2).getGroupId());
        assertEquals("Restaurer mes achats", menu.getItem(3).getTitle().toString());
        assertEquals(4, menu.getItem(3).getItemId());
        assertEquals(1, menu.getItem(3).getGroupId());

        // Opening without animation opens the drawer at once; after the menu action, slide lets
        // its closing animation finish before isDrawerOpen is read.
        drawer.openDrawer(GravityCompat.START, false);
        menu.performIdentifierAction(1, 0);
        slide();
        assertTrue(screen.activity.getCurrentFragment() instanceof LibraryPagerFragment);
        assertEquals("Mes éditions", screen.toolbarTitle());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // An entry with an action only (privacy policy) runs it.
        menu.performIdentifierAction(5, 0);
        screen.settle(500);
        assertTrue(screen.activity.getCurrentFragment() instanceof WebFragment);
        assertEquals("Politique de confidentialité", screen.toolbarTitle());
    }

    @Test
    public void backClosesDrawersThenSidePanelThenScreens() throws Exception {
        // Library then an Aide page are stacked over the kiosk, showSidePanel adds a fourth child
        // to the drawer and both drawers are opened, leaving five layers for back to unwind one at
        // a time.
        screen.activity.showFragment(LibraryPagerFragment.newInstance(0));
        screen.activity.showFragment(WebFragment.newInstance("about:blank", "Aide"));
        screen.settle(500);
        assertEquals("Aide", screen.toolbarTitle());
        screen.activity.showSidePanel();
        drawer.openDrawer(GravityCompat.END, false);
        drawer.openDrawer(GravityCompat.START, false);

        // The first back closes only the start drawer, leaving the end drawer open.
        screen.activity.onBackPressed();
        slide();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));

        screen.activity.onBackPressed();
        slide();
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        // With both drawers closed the side panel is still a child of the drawer, making four.
        assertEquals(4, drawer.getChildCount());

        screen.activity.onBackPressed();
        screen.settle(500);
        // Back then removes the side panel, down to three children, and the Aide screen stays.
        assertEquals(3, drawer.getChildCount());
        assertEquals("Aide", screen.toolbarTitle());

        screen.activity.onBackPressed();
        screen.settle(500);
        assertTrue(screen.activity.getCurrentFragment() instanceof LibraryPagerFragment);
        assertEquals("Mes éditions", screen.toolbarTitle());

        screen.activity.onBackPressed();
        screen.settle(500);
        assertTrue(screen.activity.getCurrentFragment() instanceof KioskHomeFragment);
        assertEquals("Kiosque", screen.toolbarTitle());
        // Back on the first screen does not finish the activity.
        assertFalse(screen.activity.isFinishing());
    }

    @Test
    public void deepLinksAndShortcutOpenTheirScreens() throws Exception {
        screen.controller.newIntent(new Intent().putExtra("EXTRA_DEEP_LINK", "escapades://issue/esh-11"));
        screen.settle(500);
        assertTrue(screen.activity.getCurrentFragment() instanceof IssueDetailsFragment);
        assertTrue(screen.texts().toString(), screen.texts().contains("N°11 - Été en Bretagne"));
        assertEquals("N°11 - Été en Bretagne", screen.toolbarTitle());
        // handle returns false both for an issue id the catalog lacks and for a link it does not
        // treat.
        assertFalse(DeepLinkHandler.handle(screen.activity, "escapades://issue/unknown"));
        assertFalse(DeepLinkHandler.handle(screen.activity, "escapades://settings"));

        // Started by the link, the details lie over the first entry: back shows the kiosk.
        ActivityController<AppActivity> started = Robolectric.buildActivity(AppActivity.class,
                new Intent().putExtra("EXTRA_DEEP_LINK", "escapades://issue/esh-11")).setup();
        screen.settle(500);
        assertTrue(started.get().getCurrentFragment() instanceof IssueDetailsFragment);
        // Back from the linked details leaves the first entry, the kiosk, on screen instead of
        // finishing the activity.
        started.get().onBackPressed();
        screen.settle(500);
        assertTrue(started.get().getCurrentFragment() instanceof KioskHomeFragment);
        assertEquals("Kiosque", ((Toolbar) started.get().findViewById(R.id.toolbar)).getTitle().toString());
        started.pause().stop().destroy();

        // A shortcut arrives as ACTION_VIEW with EXTRA_SHORTCUT_SCREEN naming its target;
        // EXTRA_SHORTCUT_MY_EDITIONS opens the library.
        screen.controller.newIntent(new Intent(Intent.ACTION_VIEW)
                .putExtra("EXTRA_SHORTCUT_SCREEN", "EXTRA_SHORTCUT_MY_EDITIONS"));
        screen.settle(500);
        assertTrue(screen.activity.getCurrentFragment() instanceof LibraryPagerFragment);
    }

    @Test
    public void searchListsMatchingIssuesAndTapShowsDetails() throws Exception {
        Toolbar toolbar = screen.activity.findViewById(R.id.toolbar);
        ImageButton searchButton = null;
        // The search button is taken as an ImageButton child of the toolbar that has a click
        // listener; when several match, the last one is kept.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton && toolbar.getChildAt(i).hasOnClickListeners()) {
                searchButton = (ImageButton) toolbar.getChildAt(i);
            }
        }
        // Hiding the search bar hides the button and locks the end drawer closed, and showing it
        // reverses both, so search and the end drawer go together.
        screen.activity.hideSearchBar();
        assertEquals(View.GONE, searchButton.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.END));
        screen.activity.showSearchBar();
        assertEquals(View.VISIBLE, searchButton.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.END));
        searchButton.performClick();
        slide();
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));

        // The search view's first child is the query field and its second the result list; setText
        // filters at once, with no settle: zzz matches nothing and bretagne matches one issue.
        android.view.ViewGroup search = screen.activity.findViewById(R.id.searchView);
        EditText field = (EditText) search.getChildAt(0);
        ListView list = (ListView) search.getChildAt(1);
        field.setText("zzz");
        assertEquals(0, list.getAdapter().getCount());
        field.setText("bretagne");
        assertEquals(1, list.getAdapter().getCount());

        // Choosing the result opens its details and closes the search drawer.
        list.performItemClick(null, 0, 0);
        slide();
        assertTrue(screen.activity.getCurrentFragment() instanceof IssueDetailsFragment);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
    }
}
