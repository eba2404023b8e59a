/*
 * Base activity of the kiosk app. It builds the drawer, toolbar, side menu and fragment container,
 * ties the library session to itself, and turns library operation callbacks and reader statistics
 * into AppEvent values pushed through one PublishSubject. onCreate must subscribe the event
 * observers before it emits APP_CREATE, and each later lifecycle step emits its own event to them.
 * While the activity is resumed, a one-second timer calls refreshKioskData, which asks the session
 * to refresh its catalog once the configured interval has passed since the time stored in shared
 * preferences. Finished title, issue and remote-issue fetches start automatic downloads of each
 * title's last issue, and finished category fetches can widen the known category names and trigger
 * one more fetch.
 */
package com.evdarix.mlks.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.evdarix.lib.mlkc.KioskCore;
import com.evdarix.lib.mlkc.core.fetchers.KCFetcher;
import com.evdarix.lib.mlkc.core.operations.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.core.operations.KCFetchCategoriesOperation;
import com.evdarix.lib.mlkc.core.operations.KCFetchIssuesOperation;
import com.evdarix.lib.mlkc.core.operations.KCFetchRemoteIssuesForVersionOperation;
import com.evdarix.lib.mlkc.core.operations.KCFetchTitlesOperation;
import com.evdarix.lib.mlkc.core.operations.KCFetcherRegistry;
import com.evdarix.lib.mlkc.core.operations.KCOpenIssueReleaseOperation;
import com.evdarix.lib.mlkc.core.operations.KCPurchaseOperation;
import com.evdarix.lib.mlkc.core.operations.KCSyncDeviceAccountOperation;
import com.evdarix.lib.mlkc.core.operations.KCUseConsumableOperation;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.lib.mlkc.utilities.collections.MapHelper;
import com.evdarix.lib.mlkc.utilities.purchase.store.billing.InAppPurchaseBackend;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.common.DateFormatter;
import com.evdarix.mlks.core.common.SideMenuItem;
import com.evdarix.mlks.core.common.helpers.CatalogMapper;
import com.evdarix.mlks.core.common.helpers.IssueHelper;
import com.evdarix.mlks.core.common.helpers.PreferenceHelper;
import com.evdarix.mlks.core.events.AppEvent;
import com.evdarix.mlks.core.events.observers.CoreEventObserver;
import com.evdarix.mlks.core.events.observers.DownloadEventObserver;
import com.evdarix.mlks.core.events.observers.LaunchEventObserver;
import com.evdarix.mlks.core.events.observers.PurchaseEventObserver;
import com.evdarix.mlks.core.events.observers.ReaderEventObserver;
import com.evdarix.mlks.core.events.observers.RemoteConfigObserver;
import com.evdarix.mlks.core.ui.search.SearchView;
import com.evdarix.mlks.ui.base.CatalogListener;
import com.evdarix.mlks.ui.base.KioskAlertFragment;
import com.evdarix.mlks.ui.base.KioskFragment;
import com.evdarix.mlks.library.LibraryPagerFragment;
import com.evdarix.mlks.ui.sidepanel.SidePanelView;
import com.evdarix.mlks.utils.CacheCleaner;
import com.evdarix.mlks.utils.DeepLinkHandler;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.actions.ReleaseRemovalDialog;
import com.evdarix.mlks.utils.SessionInitializer;
import com.evdarix.mlks.actions.UiHelper;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.bumptech.glide.Glide;

import io.reactivex.Flowable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Concrete subclasses supply the settings through createConfig. It runs from the appConfig field
 * initializer while this class is being constructed, before any field initializer of the subclass
 * has run, so an implementation cannot rely on its own instance fields. The listener interfaces
 * are served because onCreate registers this instance with the session as an operation listener,
 * and onOpenReleaseFinished sets it as the reader's stats listener.
 */
@SuppressLint("Registered")
public abstract class KioskActivity  extends RxAppCompatActivity
        implements KCFetchTitlesOperation.Listener,
            KCDownloadIssueReleaseOperation.Listener, KCFetchCategoriesOperation.Listener, KCFetchIssuesOperation.Listener,
            KCFetchRemoteIssuesForVersionOperation.Listener, KCOpenIssueReleaseOperation.Listener,
            KCPurchaseOperation.Listener, KCSyncDeviceAccountOperation.Listener,
        KCUseConsumableOperation.Listener, StatsListener {

    /**
     * Log tag shared by every log call here; it is the fully qualified name of this base class,
     * even when a subclass is running.
     */
    private final static String logTag = KioskActivity.class.getName();

    /**  Holds a reference to the AppSettings instance. */
    protected final AppSettings appConfig = createConfig();

    /**  Holds a reference to the current ActionBarDrawerToggle instance. */
    private ActionBarDrawerToggle drawerToggle;
    /**  Holds a reference to the last selected side menu item. */
    private MenuItem lastMenuItem;

    /**
     * Drawer root looked up in onCreate. It can be null when the layout has none, and then no
     * drawer toggle or search button is created.
     */
    private DrawerLayout drawerLayout;
    /**
     * Panel added to the drawer root by showSidePanel. It counts as shown while it has a parent,
     * which onBackPressed and hideSidePanel both check.
     */
    private SidePanelView sidePanelView;
    /**
     * The search view and its toolbar button are only set when search is enabled and the drawer
     * root exists. hideSearchBar and showSearchBar make the same isSearchEnabled check before they
     * touch the button.
     */
    private SearchView searchView;
    private AppCompatImageButton searchButton;

    /**  Holds a reference to a RxJava Subject instance. */
    protected PublishSubject<AppEvent> actionSubject = PublishSubject.create();

    /**  Holds a reference to KCCategory names. */
    private final Set<String> categoryNames = new HashSet<>();

    /** Holds a reference to catalog listeners */
    private final Set<CatalogListener> listeners = new HashSet<>();

    /**
     * Set when a result with request code 4242 arrives and cleared at the end of onResume. The
     * system delivers onActivityResult before onResume, so observers of the APP_FIRST_START and
     * APP_RESUME events emitted in that onResume still read true through isPendingResult.
     */
    private boolean hasPendingResult = false;

    /**
     * The order matters. The purchase backend and activity provider go to the session first, then
     * the session is initialized, then static category names and event observers are registered,
     * and only then are the views built and APP_CREATE emitted. A PublishSubject passes events
     * only to observers that are already subscribed.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final KioskCore mainApplication = getLibraryApp();
        final Session session = mainApplication.getSession();

        // 1- Handle in-app purchase.
        final String licenseKey = appConfig.getLicenseKey();
        // A missing or empty key leaves the session without a purchase backend; the error is
        // logged and startup continues.
        if ((licenseKey != null) &&
                (licenseKey.length() > 0)) {
            // Init. in-app purchase, if LicenseKey is setted...

            mainApplication.getSession().setPurchaseBackend(
                    new InAppPurchaseBackend(
                            mainApplication.getSession(),
                            this,
                            licenseKey));
        } else {
            Log.e(
                    logTag,
                    "Application license public key is missing. Can't initialize purchase backend.");
        }

        // Gives the session a way to reach this activity instance through the provider interface;
        // the same instance is also set directly on the session below.
        mainApplication.getSession().setActivityProvider(new Session.ActivityProvider() {
            @Override
            public Activity getActivity() {
                return KioskActivity.this;
            }
        });

        // 2- Setup session.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Offline mode is read from the default shared preferences, while the Wi-Fi-only flag is
        // read through PreferenceHelper from the session. The category name set passed here is
        // still empty on this instance, because the static names are only added in step 3.1.
        SessionInitializer.initialize(
                session,
                appConfig,
                categoryNames,
                prefs.getBoolean("SP_OFFLINE_MODE_ENABLED", false),
                PreferenceHelper.getBoolean(session, "WIFI_ONLY", false),
                appConfig.getSessionOptions(),
                appConfig.getExtraContent());

        // Registering as operation listener routes the fetch, download, purchase, sync and
        // consumable callbacks below to this activity; onDestroy removes it again.
        mainApplication.getSession().setActivity(this);
        mainApplication.getSession().addOperationListener(this);

        // 3- Setup receivers.
        // 3.1 Static categories.
        if (appConfig.getMainCategoryName() != null) {
            // This instance's names and subject start empty, also on recreation from saved state,
            // so the static category names and the observers are added on every create.
            categoryNames.add(appConfig.getMainCategoryName());
        }

        // The name the settings return for a null category is added when it is not null; the
        // HashSet ignores it if it repeats the main name.
        if (appConfig.getCategoryName((KCCategory) null) != null) {
            categoryNames.add(appConfig.getCategoryName((KCCategory) null));
        }

        // 3.2 Actions.
        if (appConfig.getRemoteConfig() != null) {
            // The remote-config observer is subscribed only when the settings provide a remote
            // config.
            actionSubject.subscribe(
                    new RemoteConfigObserver(
                            this));
        }

        actionSubject.subscribe(
                new CoreEventObserver());

        actionSubject.subscribe(
                new LaunchEventObserver(
                        this));

        actionSubject.subscribe(
                new ReaderEventObserver(
                        this));

        actionSubject.subscribe(
                new DownloadEventObserver(
                        this));

        actionSubject.subscribe(
                new PurchaseEventObserver(
                        this));

        // 3.3 Other.
        if (appConfig.isAnalyticsEnabled()) {
            // 3.3.1 Analytics.
            final Observer<AppEvent> mAnalyticReceiver =
                    appConfig.createAnalyticsObserver(
                            this);
            if (mAnalyticReceiver != null) {
                // A null analytics observer from the settings is skipped, so analytics can be
                // enabled with no observer attached.
                actionSubject.subscribe(
                        mAnalyticReceiver);
            }
        }

        // Inflating the layout here, after the subscriptions, is what lets the findViewById calls
        // below return views.
        setContentView(R.layout.activity_kiosk);

        // 4- Setup UI.
        // 4.1 Status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar color call exists only from Lollipop on, so older devices keep the
            // theme color.
            this.getWindow().setStatusBarColor(appConfig.getStatusBarColor());
        }

        // 4.2 Toolbar.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        assert (toolbar != null);
        toolbar.setBackgroundColor(appConfig.getToolbarColor());
        toolbar.setTitleTextColor(appConfig.getToolbarTextColor());

        // The toolbar becomes the support action bar, so setTitle, the home button and
        // onOptionsItemSelected all go through it.
        this.setSupportActionBar(toolbar);

        assert (this.getSupportActionBar() != null);
        // Turning on the home button makes the drawer icon or the back arrow appear at the start
        // of the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 4.3 AppBarLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AppBarLayout appBarLayout =
                    findViewById(R.id.appbar_layout);
            assert (appBarLayout != null);
            // Zero elevation removes the app bar shadow on Lollipop and later.
            appBarLayout.setElevation(0.0f); // to not display "shaddow".
        }

        // 4.4 LeftDrawer.
        drawerLayout =
                findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            if (appConfig.isSearchEnabled()) {
                searchView = findViewById(R.id.searchView);
                // The search drawer list gets its backdrop from createScrimDrawable, which
                // subclasses can override.
                searchView.setListBackground(createScrimDrawable());
                searchView.setActivity(this);

                // The search button takes the toolbar's navigation button style and sits at the
                // end of the toolbar; tapping it opens or closes the right drawer.
                searchButton = new AppCompatImageButton(toolbar.getContext(), null,
                        R.attr.toolbarNavigationButtonStyle);
                searchButton.setImageResource(android.R.drawable.ic_menu_search);
                toolbar.addView(searchButton, new Toolbar.LayoutParams(GravityCompat.END));
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleSearchDrawer();
                    }
                });
            } else {
                // Without search, the right drawer is locked closed so it cannot be swiped open.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                        Gravity.RIGHT);
            }

            // The toggle listens to the drawer so its icon follows the left drawer, and syncState
            // below aligns it with the drawer's current state.
            drawerToggle = new ActionBarDrawerToggle(this,
                    drawerLayout, R.string.ks_navigation_drawer_open, R.string.ks_navigation_drawer_close);

            drawerLayout.addDrawerListener(drawerToggle);
            // Opening or closing either drawer hides the soft keyboard, for instance one left open
            // by the search field.
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View view, float v) {

                }

                @Override
                public void onDrawerOpened(View view) {
                    closeKeyboard(view);
                }

                @Override
                public void onDrawerClosed(View view) {
                    closeKeyboard(view);
                }

                @Override
                public void onDrawerStateChanged(int i) {

                }
            });
            drawerToggle.syncState();

            Drawable drawable = UiHelper.getTintedDrawable(this,
                    R.drawable.ic_arrow_back, appConfig.getToolbarTextColor());

            // This tinted arrow replaces the toggle's up indicator; it shows when the back stack
            // listener turns the drawer indicator off.
            drawerToggle.setHomeAsUpIndicator(drawable);
        }

        // 4.5 ToolbarNavigationIcon.
        final Drawable toolbarNavigationIcon =
                toolbar.getNavigationIcon();

        if (toolbarNavigationIcon != null) {
            // SRC_IN recolors the navigation icon to the toolbar text color, and an alpha of 255
            // makes it fully opaque.
            toolbarNavigationIcon.setColorFilter(
                    appConfig.getToolbarTextColor(),
                    PorterDuff.Mode.SRC_IN);
            toolbarNavigationIcon.setAlpha(255);
        }

        // 4.6 SideBar.
        final NavigationView navView =
                findViewById(R.id.nav_view_left);

        // 4.6.0 Header: the app's logo above its display name.
        final TextView header = new TextView(this);
        // A plain TextView serves as the drawer header, with the logo drawn above the display name
        // and the configured padding above and below.
        header.setText(appConfig.getDisplayName(this));
        header.setTextColor(appConfig.getMenuTextColor());
        header.setCompoundDrawablesWithIntrinsicBounds(null, appConfig.getLogo(this), null, null);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, appConfig.getPadding(this), 0, appConfig.getPadding(this));
        navView.addHeaderView(header);

        // 4.6.1 Setup listeners.
        final ColorStateList csl =
                new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_enabled}
                        },
                        new int[]{
                                appConfig.getMenuTextColor()
                        });

        // The single state_enabled entry gives enabled menu items the configured menu text color.
        navView.setItemTextColor(csl);

        // Menu item ids are assigned in step 4.6.2 so that each id equals the item's index in
        // getSideMenuItems, counting the skipped null header entries. That is why the id can be
        // used as a list index here.
        navView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        final int id =
                                menuItem.getItemId();

                        final SideMenuItem sideMenuItem =
                                appConfig.getSideMenuItems(KioskActivity.this).get(id);

                        // Handle new fragment.
                        if (sideMenuItem.fragmentClass != null) {

                            Fragment nextFragment = null;

                            try {
                                // A fragment class without an accessible no-argument constructor
                                // throws here. The stack trace is printed and null is passed on,
                                // which displayFragment ignores, so the current screen stays.
                                nextFragment =
                                        sideMenuItem.fragmentClass.newInstance();

                            } catch (final Throwable t) {
                                t.printStackTrace();
                            }

                            replaceRootFragment(nextFragment);
                        }

                        // An entry may carry both a fragment and an action; the fragment is shown
                        // first, then the action runs.
                        if (sideMenuItem.action != null) {
                            sideMenuItem.action.run();
                        }

                        // Close drawer...
                        final DrawerLayout drawerLayout =
                                findViewById(R.id.drawer_layout);

                        // The drawer is looked up again by id and the left drawer is closed after
                        // every selection, whether or not a screen changed.
                        drawerLayout.closeDrawer(GravityCompat.START);

                        // Returning true marks the item as handled and displays it as selected in
                        // the navigation view.
                        return true;
                    }
                });

        // 4.6.2 Configure it.
        int itemId = 0;
        // Each null entry in the side menu list marks a header. It starts a new group id and uses
        // up one item id without adding a menu item, which keeps ids equal to list indexes.
        // Example: entries [A, null, B] give A group 0 and id 0, and B group 1 and id 2.
        int groupId = 0;
        final Menu menu = navView.getMenu();
        for (final SideMenuItem next : appConfig.getSideMenuItems(this)) {
            if (next == null) {
                groupId++;
                itemId++;
                continue;
            }

            final MenuItem toAdd = menu.add(groupId, itemId, 0, next.title);

            toAdd.setIcon(next.icon);
            // On click, the previously marked item goes back to the normal typeface and the
            // clicked item gets the selected typeface. Returning false lets the click go on to the
            // navigation listener above.
            toAdd.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (lastMenuItem != null)
                                UiHelper.applyTypefaceToMenuItem(appConfig.getMenuTypeface(KioskActivity.this), lastMenuItem);

                            UiHelper.applyTypefaceToMenuItem(appConfig.getSelectedMenuTypeface(KioskActivity.this), menuItem);

                            lastMenuItem = menuItem;

                            return false;
                        }
                    });

            UiHelper.applyTypefaceToMenuItem(appConfig.getMenuTypeface(this), toAdd);

            // The first item added becomes the initial marked item, although it gets the normal
            // typeface like the others.
            if (lastMenuItem == null) {
                lastMenuItem = toAdd;
            }

            itemId++;
        }

        // With any back stack entry, the toggle hides the drawer icon and the tinted back arrow
        // shows instead; with an empty stack the drawer icon returns.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int count = getSupportFragmentManager().getBackStackEntryCount();
                drawerToggle.setDrawerIndicatorEnabled(count == 0);
            }
        });

        Intent intent = getIntent();
        // A home-screen shortcut asking for "EXTRA_SHORTCUT_MY_EDITIONS" with ACTION_VIEW wins
        // over a deep link. Because of the short-circuit, handleDeepLink only runs when the
        // shortcut does not match. The first menu entry is opened only when neither applies, so
        // the container is never left empty on a plain launch. A recreated activity keeps the
        // screens restored from its saved state.
        if (savedInstanceState == null) {
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && (intent.getStringExtra("EXTRA_SHORTCUT_SCREEN") != null &&
                    intent.getStringExtra("EXTRA_SHORTCUT_SCREEN").equals("EXTRA_SHORTCUT_MY_EDITIONS"))) {
                replaceRootFragment(LibraryPagerFragment.newInstance(0));
            } else if (! handleDeepLink(intent)) {
                openFirstAvailableEntry();
            }
        }

        // Core action subscriptions
        actionSubject.onNext(new AppEvent(AppEvent.EventType.APP_CREATE, null));

        // The launch is counted on every create, including recreation after a configuration
        // change, and its event is emitted after APP_CREATE.
        countLaunch();
    }

    public void closeKeyboard(View view) {
        // hideSoftInputFromWindow needs the window token of a view attached to the window; a
        // missing input manager service is skipped.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected Drawable createScrimDrawable() {
        // Black backdrop for the search list; a subclass can override this to change it.
        return new ColorDrawable(ContextCompat.getColor(this, android.R.color.black));
    }

    /**
     * Method that will handle left/right drawer.
     * Calling this method will show or hide the right drawer.
     */
    private void toggleSearchDrawer() {
        // A search tap first closes the left drawer, then switches the right drawer between open
        // and closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);

        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else {
            drawerLayout.openDrawer(GravityCompat.END);
        }
    }

    public void closeRightDrawer() {
        // Does nothing when the right drawer is already closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    /**
     * Disable search bar.
     */
    public void hideSearchBar() {
        if (appConfig.isSearchEnabled()) {
            closeRightDrawer();
            // The right drawer is closed before it is locked, so it cannot stay open behind the
            // hidden button.
            searchButton.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        }
    }

    /**
     * Enable search bar.
     */
    public void showSearchBar() {
        if (appConfig.isSearchEnabled()) {
            // Unlocking lets the right drawer be swiped open again after hideSearchBar.
            searchButton.setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
        }
    }

    private void countLaunch() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Example: a stored count of 4 becomes 5, is saved asynchronously by apply, and is emitted
        // as nbLaunch in the APP_N_LAUNCH event.
        final int nbLaunch = prefs.getInt("SP_APP_N_LAUNCH", 0) + 1;
        prefs.edit().putInt("SP_APP_N_LAUNCH", nbLaunch).apply();

        actionSubject.onNext(new AppEvent(AppEvent.EventType.APP_N_LAUNCH, MapHelper.create("nbLaunch", nbLaunch)));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);

        // Lets Glide drop cached images at the same memory pressure level that the system reports.
        Glide.get(this).trimMemory(level);
    }

    public void openFirstAvailableEntry() {
        // Walks the side menu in order and shows the first entry whose fragment class can be
        // created. Headers, action-only entries and classes that fail to instantiate are passed
        // over; break stops after the first success. With no usable entry, the container stays
        // unchanged.
        for (SideMenuItem next : appConfig.getSideMenuItems(this)) {
            // 1. Headers are not handled by this method.
            if (next == null || next.fragmentClass == null) {
                continue;
            }

            // 2. Try to create (& set) the next available fragment.
            try {
                replaceRootFragment(next.fragmentClass.newInstance());

                break;

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Being offline only produces a long toast; startup continues and APP_START is still
        // emitted.
        if (!UiHelper.isOnline(this)) {
            Toast.makeText(this, getString(R.string.ks_core_popup_no_network_connection_text), Toast.LENGTH_LONG).show();
        }

        // Core action subscriptions
        actionSubject.onNext(new AppEvent(AppEvent.EventType.APP_START, null));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // check every second (until pause) whether the kiosk data needs a refresh
        Flowable.interval(0L, 1L, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .compose(bindUntilEvent(ActivityEvent.PAUSE))
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object aLong) throws Exception {
                        // The interval emits at once and then every second on RxJava's computation
                        // scheduler, so refreshKioskData runs off the main thread. bindUntilEvent
                        // ends the timer at pause, and onBackpressureDrop discards ticks that
                        // arrive while an earlier call is still running.
                        refreshKioskData();
                    }
                });

        // The first resume ever emits APP_FIRST_START before APP_RESUME. The flag is then stored
        // as false, so later resumes skip that event.
        if (PreferenceHelper.getBoolean(getSession(), "IS_FIRST_LAUNCH", true)) {
            actionSubject.onNext(new AppEvent(AppEvent.EventType.APP_FIRST_START, null));
            PreferenceHelper.putBoolean(this, "IS_FIRST_LAUNCH", false);
        }

        // Core action subscriptions
        actionSubject.onNext(new AppEvent(AppEvent.EventType.APP_RESUME, null));

        hasPendingResult = false;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Core action subscriptions
        actionSubject.onNext(new AppEvent(AppEvent.EventType.APP_PAUSE, null));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Cache cleanup runs every time the activity stops, before APP_STOP is emitted.
        CacheCleaner.clean();

        // Core action subscriptions
        actionSubject.onNext(new AppEvent(AppEvent.EventType.APP_STOP, null));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        final KioskCore mainApplication =
                getLibraryApp();

        // Unregistering stops session operation callbacks from reaching this destroyed activity,
        // and the session is then told that the activity is gone.
        mainApplication.getSession().removeOperationListener(this);
        mainApplication.getSession().onActivityDestroyed();

        // Completing the subject ends every subscribed observer; any later onNext on it is
        // ignored.
        actionSubject.onComplete();

        // The toggle reference is dropped; onOptionsItemSelected and onConfigurationChanged check
        // for null before using it.
        drawerToggle = null;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawerLayout =
                findViewById(R.id.drawer_layout);

        // Back closes, in this order, the left drawer, the right drawer and the side panel, and
        // only when none of these is open does it pop the fragment back stack or finish. Every
        // path emits APP_ON_BACK_PRESSED.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else if (sidePanelView != null &&
                sidePanelView.getParent() != null) {
            hideSidePanel();
        } else {
            super.onBackPressed();

            // Try to refresh action bar title.
            final KioskFragment currentFragment =
                    getCurrentFragment();

            if (currentFragment != null) {
                // After a pop, the title follows the fragment now on top, as found by
                // getCurrentFragment.
                setTitle(currentFragment.getTitle(this));
            }
        }

        // Core action subscriptions
        actionSubject.onNext(new AppEvent(AppEvent.EventType.APP_ON_BACK_PRESSED, null));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle consumes home taps while it shows the drawer icon; other items go to the
        // default handling.
        if (drawerToggle != null &&
                drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Will return the non-drawer top fragment (if any).
     * @return a reference to the top non-drawer fragment.
     */
    public KioskFragment getCurrentFragment() {
        final FragmentManager fm =
                getSupportFragmentManager();

        final int totalStacks =
                fm.getBackStackEntryCount();

        // Fragments pushed with showFragment or addFragment live in the back stack. With an empty
        // stack, the only candidate is the root fragment stored under ROOT_FRAGMENT_TAG by
        // replaceRootFragment.
        if (totalStacks > 0) {
            // The top back stack entry's fragment is the one in the container (pushed fragments
            // have no tag). When it is not a KioskFragment, the result is null.
            final Fragment f = fm.findFragmentById(R.id.app_main_container);

            if (f instanceof KioskFragment) {
                return ((KioskFragment) f);
            }
        } else {
            Fragment rootFragment = fm.findFragmentByTag("ROOT_FRAGMENT_TAG");

            if (rootFragment != null && rootFragment instanceof KioskFragment) {
                return (KioskFragment) rootFragment;
            }
        }

        return null;
    }

    /**
     * This method is meant to replace whole activity content.
     * @param f the root Fragment to set as new activity content (the back stack is cleared).
     */
    public void replaceRootFragment(final Fragment f) {
        // A null argument, or one that is not a KioskFragment, does nothing, because
        // displayFragment only handles KioskFragment instances.
        displayFragment(f, true, null);
    }

    public void showFragment(final Fragment f) {
        // Pushes the fragment onto the back stack with no name, so back pops it.
        addFragment(f, null);
    }

    public void addFragment(final Fragment f, String tag) {
        // A non-null tag first pops the back stack entry with that name and everything above it,
        // so showing the same tagged screen twice leaves one entry for it. Example: with stack [A,
        // B(tag x), C], adding D with tag x pops B and C and gives [A, D(tag x)].
        displayFragment(f, false, tag);
    }

    private void displayFragment(final Fragment f, Boolean replace, String tag) {
        if (f instanceof KioskFragment) {
            FragmentManager fm = getSupportFragmentManager();

            // On tablets an alert fragment becomes a dialog over the current screen, and the
            // toolbar menu, back stack and title stay untouched.
            if ((f instanceof KioskAlertFragment) && (UiHelper.isTablet(this))) {
                ((KioskAlertFragment) f).show(fm, "fragment_alert");
            } else {
                /*-----Clear the menu before switching the fragment-----*/
                Toolbar toolbar = findViewById(R.id.toolbar);
                // The toolbar menu is emptied before each switch, so the outgoing screen's items
                // do not remain on the new one.
                toolbar.getMenu().clear();
                /*-----Clear the menu before switching the fragment-----*/

                // Display new fragment.
                if (replace) {
                    // 1. Remove all back stack entries.
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // 2. Commit
                    fm
                            .beginTransaction()
                            .setReorderingAllowed(false)
                            .replace(R.id.app_main_container, f, "ROOT_FRAGMENT_TAG")
                            .commit();

                } else {
                    // Pops the tagged entry before the new transaction is committed; both go
                    // through the fragment manager's queue in that order.
                    if (tag != null)
                        fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // TRANSIT_FRAGMENT_OPEN animates the push; the root replace in the other
                    // branch has no transition.
                    fm
                            .beginTransaction()
                            .setReorderingAllowed(false)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.app_main_container, f)
                            .addToBackStack(tag)
                            .commit();
                }

                // The title comes from the incoming fragment, so it is set even before the
                // asynchronously committed transaction has run.
                setTitle(((KioskFragment) f).getTitle(this));
            }
        }
    }

    public void showSidePanel() {
        if (appConfig.isSidePanelEnabled()) {
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            // Each call creates a new panel and adds it to the drawer root. The field keeps the
            // latest one, which is the one hideSidePanel removes.
            sidePanelView = new SidePanelView(this);
            drawerLayout.addView(sidePanelView);
        }
    }

    /** Keeps the current orientation while a screen asks for it: CategoryListFragment, from resume to pause. */
    public void lockScreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void unlockScreen() {
        // Returns orientation control to the system, undoing lockScreen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void hideSidePanel() {
        if (sidePanelView != null && sidePanelView.getParent() != null) {
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.removeView(sidePanelView);
        }
    }

    private void refreshKioskData() {
        final KioskCore mainApplication = getLibraryApp();
        Session session = mainApplication.getSession();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // delay is the refresh interval minus the time since the stored last refresh, in
        // Date.getTime milliseconds; a negative value means the interval has passed. Example: an
        // interval of 600000 and a last refresh 700000 ms ago give 600000 - 700000 = -100000, so
        // the refresh runs. With no stored time the default of 0 yields a large negative value, so
        // it runs at once.
        int delay = Math.round((appConfig.getRefreshInterval() - new Date().getTime()) + prefs.getLong("SP_LAST_KIOSK_REFRESH_TIME", 0L));
        // When offline, nothing is refreshed and no time is stored, so the check repeats on every
        // tick until the device is online.
        if (UiHelper.isOnline(this) && delay < 0) {
            session.refreshAccount();
            session.refreshConfiguration();
            session.refreshPurchases();
            session.refreshTitles();
            // Categories are refreshed only once at least one category name is known.
            if(categoryNames.size()>0) {
                session.refreshCategories();
            }

            if (appConfig.isConsumablesEnabled()) {
                session.refreshConsumables();
            }
            if (appConfig.isSalesEnabled()) {
                session.refreshSales();
            }

            if (!appConfig.getExtraContent().isEmpty()) {
                session.refreshExtraContent();
            }

            session.refreshIssues();

            if (appConfig.isVersionFetchEnabled()) {
                // The per-title version checks run on the session worker's looper thread instead
                // of the timer thread.
                Flowable.just(new Object()).observeOn(AndroidSchedulers.from(getSession().getWorker().getLooper()))
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                for (KCTitle next : CatalogMapper.getTitles(getSession(), appConfig)) {
                                    // 1. Try to fetch its issues.
                                    KCVersion lastVersion = CatalogMapper.getLastVersion(KioskActivity.this, next);
                                    if (lastVersion != null) {
                                        // Make sure a fetch is not already running
                                        KCVersion.FetchingState fetchingState = KCVersion.getFetchingstate(getSession(), lastVersion);
                                        // A version whose issues are already being fetched is
                                        // skipped, so no second fetch starts for it.
                                        if (fetchingState.getValue() != KCVersion.FetchingState.FETCHING.getValue()) {

                                            // Make sure the refresh interval has elapsed since the last fetch
                                            Date now = new Date();

                                            // Example: with an interval of 600000 ms and a last
                                            // fetch of this version 500000 ms ago, 500000 <
                                            // 600000, so nothing starts; at 600000 ms or more a
                                            // fetch starts.
                                            if (now.getTime() - KCVersion.getLastFetchTime(getSession(), lastVersion) >= appConfig.getRefreshInterval()) {
                                                KCVersion.fetchIssues(mainApplication.getSession(), lastVersion);
                                            }

                                        }
                                    }
                                }
                            }
                        });
            }

            // The refresh time is stored right after the requests are issued, not when they
            // finish, so the next refresh waits a full interval from this point.
            prefs.edit().putLong("SP_LAST_KIOSK_REFRESH_TIME", new Date().getTime()).apply();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {

        final KioskCore application =
                getLibraryApp();

        // Permission results go to the session first, then to the default handling, which passes
        // them on to fragments.
        application.getSession().onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {

        final KioskCore application =
                getLibraryApp();

        // Results go to the session first, then to the default handling and its fragments, and
        // request code 4242 then raises the pending flag.
        application.getSession().onActivityResult(
                requestCode,
                resultCode,
                data);

        super.onActivityResult(
                requestCode,
                resultCode,
                data);

        switch (requestCode) {
            case 4242:
                hasPendingResult = true;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Unlike onCreate, a deep link is tried first here; the My Editions shortcut screen is
        // shown only when no deep link was handled.
        if (! handleDeepLink(intent) && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && (intent.getStringExtra("EXTRA_SHORTCUT_SCREEN") != null &&
            intent.getStringExtra("EXTRA_SHORTCUT_SCREEN").equals("EXTRA_SHORTCUT_MY_EDITIONS"))) {
            replaceRootFragment(LibraryPagerFragment.newInstance(0));
        }
    }

    private boolean handleDeepLink(Intent intent) {
        boolean handle = false;
        // Returns false when the intent has no deep link extra, the extra is null, or
        // DeepLinkHandler declines the link.
        if (intent.hasExtra("EXTRA_DEEP_LINK")) {
            String deepLink = intent.getStringExtra("EXTRA_DEEP_LINK");
            if (deepLink != null) {
                handle = DeepLinkHandler.handle(this, deepLink);
            }
        }
        return handle;
    }

    /**
     * Abstract AppSettings implementation factory method.
     * @return a new AppSettings instance.
     */
    public abstract AppSettings createConfig();
    /**
     * Method that will handle boolean status.
     * @return the current instance hasPendingResult boolean status.
     */
    public boolean isPendingResult() {
        return hasPendingResult;
    }

    /**
     * Accessor to the Settings instance.
     * @return the active Settings instance.
     */
    public AppSettings getAppConfig() {
        return appConfig;
    }
    /**
     * Accessor on the main Application instance.
     * @return the main Application instance.
     */
    public KioskCore getLibraryApp() {

        // The application object must be a KioskApplication, or this cast throws on every call
        // that needs the session.
        return (
                (KioskApplication)
                        getApplication()).getKioskCore();
    }
    /**
     * Accessor on the main session instance.
     * @return the main session instance.
     */
    public Session getSession() {
        return getLibraryApp().getSession();
    }
    /**
     * Accessor to the actionSubject instance.
     * @return the current actionSubject instance.
     */
    public PublishSubject<AppEvent> getActionSubject() {
        return actionSubject;
    }

    /*
     * ---- ALERT DIALOG HELPERS ----
     */
    /**
     * Display a Dialog with a message and an Ok button.
     * @param title the Dialog title to display.
     * @param message the Dialog message to display.
     */
    public void showMessageDialog(
            final String title,
            final String message) {

        // The single button only dismisses the dialog; passing null as the cancel listener leaves
        // out the second button.
        showConfirmDialog(
                title,
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                null);
    }
    /**
     * Display a Dialog to confirm or cancel an action.
     * @param title the Dialog title to display.
     * @param message the Dialog message to display.
     * @param okListener the listener that will handle
     * Ok button selection.
     * @param cancelListener the listener that will handle
     * Cancel button selection (can be null).
     */
    public void showConfirmDialog(
            final String title,
            final String message,
            final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnClickListener cancelListener) {

        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(
                        this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, okListener);

        // Without a cancel listener the dialog shows only the positive button.
        if (cancelListener != null) {
            dialogBuilder =
                    dialogBuilder
                            .setNegativeButton(android.R.string.no, cancelListener);
        }

        final AlertDialog dialog =
                dialogBuilder.show();

        // The positive button exists only after show, which is why the color is applied last.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(appConfig.getDialogButtonColor());
    }
    /**
     * Display a Dialog with an Ok button.
     * @param titleRId the Dialog title resource id
     * to display.
     * @param messageRId the Dialog message resource id
     * to display.
     * @param okListener the listener that will handle
     * Ok button selection.
     */
    public void showResDialog(
            final int    titleRId,
            final int    messageRId,
            final DialogInterface.OnClickListener okListener) {

        // Same as showConfirmDialog with the resource strings resolved and no cancel button.
        showConfirmDialog(
                getString(titleRId),
                getString(messageRId),
                okListener,
                null);
    }
    /**
     * Display a Dialog to confirm or cancel an action.
     * @param titleRId the Dialog title resource id
     * to display.
     * @param messageRId the Dialog message resource id
     * to display.
     * @param okListener the listener that will handle
     * Ok button selection.
     * @param cancelListener the listener that will handle
     * Cancel button selection (can be null).
     */
    public void showResConfirmDialog(
            final int    titleRId,
            final int    messageRId,
            final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnClickListener cancelListener) {

        // Resolves both resource ids to strings and passes the listeners through unchanged.
        showConfirmDialog(
                getString(titleRId),
                getString(messageRId),
                okListener,
                cancelListener);
    }
    /**
     * Display a Dialog with a message and an Ok button.
     * @param titleRId the Dialog title resource id
     * to display.
     * @param messageRId the Dialog message resource id
     * to display.
     */
    public void showResMessageDialog(
            final int titleRId,
            final int messageRId) {

        // Resolves both resource ids and shows a single-button dialog that only dismisses.
        showMessageDialog(
                getString(titleRId),
                getString(messageRId));
    }

    /*
     * ---- HELPER METHODS ----
     */

    private void autoDownloadIssues() {
        // For each title from CatalogMapper, downloads its last issue with autostart on, unless
        // version fetching is enabled and the title's catalog is stale.
        for (KCTitle next : CatalogMapper.getTitles(getSession(), appConfig)) {
            // With version fetching disabled, no expiry check runs, and every title that has a
            // last issue gets a download.
            if (appConfig.isVersionFetchEnabled()) {
                // 1. Skip titles whose catalog is expired.
                KCVersion lastVersion = CatalogMapper.getLastVersion(this, next);
                // Without a last version there is no fetch time to compare against, so the title
                // is skipped.
                if (lastVersion == null) {
                    Log.e(logTag, "autoDownloadIfNeeded() : Can't check last fetchTime. Skipping...");
                    continue;
                }
                long     now = new Date().getTime();
                long     timeSinceLastFetch = now - KCVersion.getLastFetchTime(getSession(), lastVersion);
                // The catalog counts as expired after twice the refresh interval. Example: an
                // interval of 600000 ms makes the limit 1200000 ms, so a last fetch 1300000 ms ago
                // skips the title and logs 1300 s.
                long     fetchRefreshFrequency = 2 * appConfig.getRefreshInterval();

                if (now - KCVersion.getLastFetchTime(getSession(), lastVersion) > fetchRefreshFrequency) {
                    Log.v(logTag,
                            "autoDownloadIfNeeded() : " + lastVersion.getName() +
                                    "(" + lastVersion.getMid() + "). " +
                                    "Catalog is expired : " + (timeSinceLastFetch / 1000L ) + "s");

                    continue;
                }
            }

            // 2. Try to find the last issue in KCTitle.
            final KCIssue lastIssue =
                    IssueHelper.getLastIssue(this, next);

            // Titles without any issue are passed over.
            if (lastIssue != null) {
                IssueActions.downloadIssue(
                        this,
                        lastIssue,
                        true);
            }
        }
    }
    /**
     * Will make this Activity refresh it's category list
     * if needed.
     */
    public void refreshCategories() {
        boolean refreshNeeded = false;

        // Scans every stored category. Names that the settings map to null are ignored, and any
        // name not yet in categoryNames is added and sets refreshNeeded.
        for (KCCategory next : RealmHelper.getRealm().where(KCCategory.class).findAll()) {
            // 1. Try to guess next category name.
            String nextName =
                    appConfig.getCategoryName(next);

            if (nextName == null) {
                continue;
            }

            // 2. Check if current class know this category.
            if (! categoryNames.contains(nextName)) {
                // Add this category name...
                categoryNames.add(nextName);
                refreshNeeded = true;
            }
        }

        // After new names are found, every registered fetcher is invalidated, and when online,
        // categories and issues are fetched again. The next onFetchCategoriesFinished calls this
        // method again, but since the names are now known it finds nothing new, which ends the
        // cycle.
        if (refreshNeeded) {
            for (KCFetcher next : KCFetcherRegistry.getFetchers()) {
                next.invalidate();
            }
            // When offline, only the fetcher invalidation takes place.
            if(UiHelper.isOnline(this)) {
                Session session = getSession();
                session.refreshCategories();
                session.refreshIssues();
            }
        }
    }

    /**
     * Registers a catalog listener.
     * @param listener the listener to add.
     */
    public void addListener(final CatalogListener listener) {
        // Backed by a HashSet, so adding the same listener twice keeps a single entry.
        this.listeners.add(
                listener);
    }
    /**
     * Unregisters a catalog listener.
     * @param listener the listener to remove.
     */
    public void removeListener(final CatalogListener listener) {
        this.listeners.remove(
                listener);
    }

    /*
     * ---- RELEASE ACTIONS LISTENER ----
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpenReleaseStarted(final KCOpenIssueReleaseOperation operation,
                  final KCIssue        issue,
                  final KCIssueRelease release) {}
    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpenReleaseFailed(final KCOpenIssueReleaseOperation operation,
                  final KCIssue        issue,
                  final KCIssueRelease release) {

        // A failed open offers to remove the release only when it has a content path and the file
        // at that path can no longer be read.
        if (release != null) {
            if (release.getContentPath() != null) {
                File releaseFile = new File(release.getContentPath());
                if (! releaseFile.canRead()) {
                    ReleaseRemovalDialog.showReleaseRemovalDialog(this, release);
                }
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpenReleaseFinished(final KCOpenIssueReleaseOperation operation,
                  final KCIssue        issue,
                  final KCIssueRelease release) {

        // Both are needed: the release for the file path and the issue for the share texts.
        if ((release != null) && (issue != null)) {
            // 1. Make sure content path is not null.
            if (release.getContentPath() == null) {
                Log.e(
                        logTag,
                        "Unable to open PDFReader because release content path " +
                                "is null.");

                return;
            }

            // 2. Setup reader configuration.
            final PdfReader.Configuration readerConfiguration = new PdfReader.Configuration() {
                @Override
                public boolean areSectionsEnabled() {
                    return KioskActivity.this.appConfig.areSectionsEnabled();
                }

                @Override
                public int getNavigationTintColor() {
                    return KioskActivity.this.appConfig.getToolbarColor();
                }

                @Override
                public int getNavigationTextColor() {
                    return KioskActivity.this.appConfig.getToolbarTextColor();
                }

                @Override
                public int getSelectedPageBorderColor() {
                    return KioskActivity.this.appConfig.getAccentColor();
                }

                @Override
                public int getDeselectedSectionTextColor() {
                    return KioskActivity.this.appConfig.getAccentColor();
                }

                @Override
                public int getSelectedSectionTextColor() {
                    return KioskActivity.this.appConfig.getSelectedSectionTextColor();
                }

                @Override
                public int getSelectedSectionBackgroundColor() {
                    return KioskActivity.this.appConfig.getAccentColor();
                }

                @Override
                public boolean isArticlesSharingEnabled() {
                    return KioskActivity.this.appConfig.isArticlesSharingEnabled();
                }

                @Override
                public boolean usePageNumbersAsArticleSections() {
                    return KioskActivity.this.appConfig.usePageNumbersAsArticleSections();
                }

                @Override
                public void shareArticleContent(PdfReader.Article article, Activity context) {
                    // The shared message stays empty when the release has no parent issue; the
                    // chooser still opens with the subject.
                    String message = "";

                    if (release.getParentIssue() != null) {
                        // With a share base URL, the message is the prefix, the base URL and a
                        // /share/article/ path built from the parent issue id and the article id.
                        if (KioskActivity.this.appConfig.getShareBaseUrl() != null) {
                            // A null Locale makes String.format apply no localization.
                            message = String.format((Locale) null, "%s%s/share/article/%s/%s",
                                    KioskActivity.this.appConfig.getShareArticlePrefix(issue, article),
                                    KioskActivity.this.appConfig.getShareBaseUrl(),
                                    release.getParentIssue().getMid(),
                                    article.mid);
                        } else {
                            String htmlContent = article.getContent();
                            int iStart = htmlContent.indexOf("<head>", 0);
                            // Example: for "<html><head>x</head>body", iStart is 6 and "</head>"
                            // sits at 13, so iEnd is 20 and the kept text is "<html>" + "body".
                            // When "</head>" is missing, indexOf returns -1 and iEnd becomes 6,
                            // below 7, so the content stays whole.
                            int iEnd = htmlContent.indexOf("</head>", 0) + 7;
                            // Strip the <head> section only when both tags are present.
                            String htmlContentHeaderLess = (iStart >= 0 && iEnd >= 7)
                                    ? String.format((Locale) null, "%s%s", htmlContent.substring(0, iStart), htmlContent.substring(iEnd))
                                    : htmlContent;
                            // The stripped HTML becomes plain text through Html.fromHtml, with the
                            // legacy flag on Nougat and later. UiHelper.ellipsize then shortens it
                            // to the configured maximum length, and it is placed after the prefix
                            // and header.
                            message = String.format((Locale) null, "%s%s%s",
                                    KioskActivity.this.appConfig.getShareArticlePrefix(issue, article),
                                    KioskActivity.this.appConfig.getShareArticleHeader(context),
                                    UiHelper.ellipsize((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                                            Html.fromHtml(htmlContentHeaderLess, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(htmlContentHeaderLess),
                                            KioskActivity.this.appConfig.getShareArticleMaxLength()));
                        }
                    }

                    // ShareCompat builds a send intent with the message and subject, and
                    // startChooser lets the user pick the target app.
                    ShareCompat.IntentBuilder intentBuilder
                            = ShareCompat.IntentBuilder.from(context)
                            .setText(message)
                            .setSubject(KioskActivity.this.appConfig.getShareArticleSubject(issue, article));

                    // The message/rfc822 type steers the chooser toward mail apps; otherwise any
                    // plain-text handler is offered.
                    if(KioskActivity.this.appConfig.isShareByEmail())
                        intentBuilder.setType("message/rfc822");
                    else
                        intentBuilder.setType("text/plain");

                    intentBuilder.startChooser();
                    Log.i(logTag, String.format((Locale) null, "Share article content with extra text : %s", message));
                }

                @Override
                public ArticleWebView createArticleWebView(Context context, String testProgramName) {
                    return KioskActivity.this.appConfig.createArticleWebView(context, testProgramName);
                }
            };

            // An existing reader is reset with the new path and configuration; otherwise a new one
            // is built on the application context.
            PdfReader pdfReader = PdfReader.getCurrentReader();
            if (pdfReader != null) {
                pdfReader.reset(this, readerConfiguration, release.getContentPath());
            } else {
                pdfReader =
                        new PdfReader(
                                getApplicationContext(),
                                release.getContentPath(),
                                readerConfiguration);
            }

            // This activity receives the reader's statistics callbacks, which the methods below
            // turn into READER events.
            pdfReader.setStatsListener(this);
            // The reader opens in its own activity started from this one, and CORE_PRESENT_READER
            // is emitted after the start.
            pdfReader.startReaderActivity(this);

            // Core action subscriptions
            actionSubject.onNext(new AppEvent(AppEvent.EventType.CORE_PRESENT_READER, MapHelper.create("release", release)));

        } else {
            Log.e(
                    logTag,
                    "Unable to open PDFReader because release " +
                            "or issue is null.");
        }
    }

    @Override
    public void onMoveToPageNumber(final PdfReader pdfReader, final int pageNumber) {
        Log.i(logTag, "READER_MOVE_TO_PAGE");

        // Each reader event carries the release found from the reader's content path plus a value
        // specific to the event; the same map shape repeats for the link, slideshow, video and
        // HTML5 callbacks.
        actionSubject.onNext(new AppEvent(AppEvent.EventType.READER_MOVE_TO_PAGE, new HashMap<String, Object>() {{
            put("release", KCIssueRelease.getRelaseFromContentPath(pdfReader.getContentPath()));
            put("page", pageNumber);
        }}));
    }

    @Override
    public void onOpenArticle(final PdfReader pdfReader, final Map<String, Object> articleObject) {
        Log.i(logTag, "READER_OPEN_ARTICLE");

        actionSubject.onNext(new AppEvent(AppEvent.EventType.READER_OPEN_ARTICLE, new HashMap<String, Object>() {{
            put("release", KCIssueRelease.getRelaseFromContentPath(pdfReader.getContentPath()));
            put("article", articleObject);
        }}));
    }

    @Override
    public void onOpenLinkBoxWithContentUrl(final PdfReader pdfReader, final String contentUrl) {
        Log.i(logTag, "READER_OPEN_LINK");

        actionSubject.onNext(new AppEvent(AppEvent.EventType.READER_OPEN_LINK, new HashMap<String, Object>() {{
            put("release", KCIssueRelease.getRelaseFromContentPath(pdfReader.getContentPath()));
            put("link", contentUrl);
        }}));
    }

    @Override
    public void onOpenSlideshowBoxWithResourceName(final PdfReader pdfReader, final String slideShowName) {
        Log.i(logTag, "READER_OPEN_SLIDESHOW");

        actionSubject.onNext(new AppEvent(AppEvent.EventType.READER_OPEN_SLIDESHOW, new HashMap<String, Object>() {{
            put("release", KCIssueRelease.getRelaseFromContentPath(pdfReader.getContentPath()));
            put("slideshow", slideShowName);
        }}));
    }

    @Override
    public void onOpenVideoBoxWithContentUrl(final PdfReader pdfReader, final String videoUrl) {
        Log.i(logTag, "READER_OPEN_VIDEO");

        actionSubject.onNext(new AppEvent(AppEvent.EventType.READER_OPEN_VIDEO, new HashMap<String, Object>() {{
            put("release", KCIssueRelease.getRelaseFromContentPath(pdfReader.getContentPath()));
            put("video", videoUrl);
        }}));
    }
    
    @Override
    public void onOpenHtml5BoxWithResourceName(final PdfReader pdfReader, final String zipName) {
        Log.i(logTag, "READER_OPEN_HTML5");

        actionSubject.onNext(new AppEvent(AppEvent.EventType.READER_OPEN_HTML5, new HashMap<String, Object>() {{
            put("release", KCIssueRelease.getRelaseFromContentPath(pdfReader.getContentPath()));
            put("zipName", zipName);
        }}));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDownloadProgress(final KCDownloadIssueReleaseOperation operation,
                  final KCIssue        issue,
                  final KCIssueRelease release,
                  final long           downloadedSize,
                  final long           totalSize,
                  final boolean        autostart) {}
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDownloadFailed(final KCDownloadIssueReleaseOperation operation,
                  final KCIssue        issue,
                  final KCIssueRelease release,
                  final boolean        autostart) {
        // Core action subscriptions
        actionSubject.onNext(new AppEvent(AppEvent.EventType.CORE_FAIL_DOWNLOAD, MapHelper.create("release", release)));

        // The error code picks the user message after CORE_FAIL_DOWNLOAD has been emitted; an
        // error with a code not listed here only emits the event.
        if (operation.getError() != null) {
            switch (operation.getError().code) {
                // Not enough free space for the download
                case 42:
                    Toast.makeText(
                            this,
                            getString(R.string.ks_core_toast_no_free_space), Toast.LENGTH_LONG
                    ).show();
                    break;

                // External storage not mounted
                case 43:
                    // Without a drawer root there is no view to anchor the snackbar, so nothing is
                    // shown.
                    if (drawerLayout != null) {
                        Snackbar snackbar = Snackbar.make(
                                drawerLayout,
                                R.string.ks_core_error_external_storage_not_mounted,
                                Snackbar.LENGTH_LONG
                        );

                        int snackbarColor = getAppConfig().getSnackbarColor();
                        // A configured color of -1 leaves the snackbar's default background.
                        if (snackbarColor != -1) {
                            snackbar.getView().setBackgroundColor(snackbarColor);
                        }

                        snackbar.show();
                    }
                    break;

                // This code shows the text for the maximum number of downloads of an issue.
                case -42303:
                    Toast.makeText(
                            this,
                            getString(R.string.ks_core_popup_max_download_for_issue_text), Toast.LENGTH_LONG
                    ).show();
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDownloadPaused(final KCDownloadIssueReleaseOperation operation,
                  final KCIssue        issue,
                  final KCIssueRelease release,
                  final boolean        autostart) {

        // Core action subscriptions
        actionSubject.onNext(new AppEvent(AppEvent.EventType.CORE_PAUSE_DOWNLOAD, MapHelper.create("release", release)));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDownloadFinished(final KCDownloadIssueReleaseOperation operation,
                  final KCIssue        issue,
                  final KCIssueRelease release,
                  final boolean        autostart) {

        // Core action subscriptions
        actionSubject.onNext(new AppEvent(AppEvent.EventType.CORE_FINISH_DOWNLOAD, MapHelper.create("release", release)));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDownloadStarted(final KCDownloadIssueReleaseOperation operation,
                  final KCIssue        issue,
                  final KCIssueRelease release,
                  final boolean        autostart) {
        final Map<String, Object> parameters = MapHelper.create("release", release);
        // "isAutoDownload" carries autostart as it is.
        parameters.put("isAutoDownload", autostart);

        // Core action subscriptions
        actionSubject.onNext(new AppEvent(AppEvent.EventType.CORE_START_DOWNLOAD, parameters));
        Log.i(logTag, "start: KCDowloadIssueReleaseOperation");

        // Add-in downloads start only for an issue that is not itself an add-in, and only when the
        // AUTO_DOWNLOAD_ADDINS_TITLE preference is true; each starts with autostart on.
        if ((issue != null) && (issue.getIsAddIn() == false)) {
            if (PreferenceHelper.getBoolean(getSession(), "AUTO_DOWNLOAD_ADDINS_TITLE", false)) {
                for (KCIssue addin : KCIssue.getAddIns(issue)) {
                    // Each add-in is looked up again through the session before its download is
                    // started.
                    IssueActions.downloadIssue(this, IssueHelper.findIssue(getSession(), addin), true);
                }
            }
        }
    }

    /*
     * ---- PURCHASE ISSUE ACTIONS LISTENER ----
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPurchaseStarted(final KCPurchaseOperation operation) {
        // An issue id takes precedence over a term id, and with neither set no event is emitted.
        // The event carries whatever findFirst returned, which is null when no stored object
        // matches.
        if (operation.getIssueId() != null) {
            KCIssue kcIssue = RealmHelper.getRealm().where(KCIssue.class).equalTo("objectId", operation.getIssueId()).findFirst();
            actionSubject.onNext(new AppEvent(AppEvent.EventType.CORE_START_PURCHASE_ISSUE, MapHelper.create("issue", kcIssue)));
        } else if (operation.getTermId() != null) {
            KCTerm kcTerm = RealmHelper.getRealm().where(KCTerm.class).equalTo("objectId", operation.getTermId()).findFirst();
            actionSubject.onNext(new AppEvent(AppEvent.EventType.CORE_START_PURCHASE_TERM, MapHelper.create("term", kcTerm)));
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPurchaseFailed(
            final KCPurchaseOperation  operation,
            final int                statusCode) {

        // Status codes 0 to 3 each pick a toast text, and any other code is only logged. The
        // failure event is emitted afterwards in every case.
        switch (statusCode) {
            case 0:
                Toast.makeText(this, R.string.ks_core_popup_purchase_success, Toast.LENGTH_LONG).show();
                break;
            case 1:
                Toast.makeText(this, R.string.ks_core_popup_purchase_failure, Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(this, R.string.ks_core_popup_purchase_already, Toast.LENGTH_LONG).show();
                break;
            case 3:
                Toast.makeText(this, R.string.ks_core_popup_purchase_not_found, Toast.LENGTH_LONG).show();
                break;
            default:
                Log.w(logTag, "Unknow purchase statusCode");
                break;
        }

        // A term failure is emitted as CORE_CANCEL_PURCHASE_TERM, while an issue failure uses
        // CORE_FAIL_PURCHASE_ISSUE.
        if (operation.getIssueId() != null) {
            KCIssue kcIssue = RealmHelper.getRealm().where(KCIssue.class).equalTo("objectId", operation.getIssueId()).findFirst();
            actionSubject.onNext(new AppEvent(AppEvent.EventType.CORE_FAIL_PURCHASE_ISSUE, MapHelper.create("issue", kcIssue)));
        } else if (operation.getTermId() != null) {
            KCTerm kcTerm = RealmHelper.getRealm().where(KCTerm.class).equalTo("objectId", operation.getTermId()).findFirst();
            actionSubject.onNext(new AppEvent(AppEvent.EventType.CORE_CANCEL_PURCHASE_TERM, MapHelper.create("term", kcTerm)));
        }
    }

    @Override
    public void onPurchaseFinished(KCPurchaseOperation operation, int statusCode) {
        // Uses the same issue-before-term choice as onPurchaseStarted, with the finish event
        // types.
        if (operation.getIssueId() != null) {
            KCIssue kcIssue = RealmHelper.getRealm().where(KCIssue.class).equalTo("objectId", operation.getIssueId()).findFirst();
            actionSubject.onNext(new AppEvent(AppEvent.EventType.CORE_FINISH_PURCHASE_ISSUE, MapHelper.create("issue", kcIssue)));
        } else if (operation.getTermId() != null) {
            KCTerm kcTerm = RealmHelper.getRealm().where(KCTerm.class).equalTo("objectId", operation.getTermId()).findFirst();
            actionSubject.onNext(new AppEvent(AppEvent.EventType.CORE_FINISH_PURCHASE_TERM, MapHelper.create("term", kcTerm)));
        }
    }

    /*
     * ---- PURCHASE ACTIONS LISTENER ----
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAccountSyncStarted(final KCSyncDeviceAccountOperation operation) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAccountSyncFailed(final KCSyncDeviceAccountOperation operation) {
        // Shown with the configured dialog title and a single button that dismisses it.
        final String  message =
                getString(
                        R.string.ks_purchases_device_google_account_not_synchronized);

        showMessageDialog(appConfig.getDialogTitle(this), message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAccountSyncFinished(final KCSyncDeviceAccountOperation operation) {
        final KCSyncDeviceAccountOperation.Result result =
                (KCSyncDeviceAccountOperation.Result)
                        operation.getResult();

        // The literal %s in the text is replaced by the synced account name, or removed when the
        // operation has no result.
        final String message =
                getString(
                        R.string.ks_purchases_device_google_account_synchronized).
                        replace(
                                "%s",
                                result != null ? result.accountName : "");

        showMessageDialog(appConfig.getDialogTitle(this), message);
    }
    /*
     * ---- ISSUES FETCHER LISTENERS ----
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFetchIssuesStarted(final KCFetchIssuesOperation operation) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFetchIssuesFailed(final KCFetchIssuesOperation operation) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFetchIssuesFinished(final KCFetchIssuesOperation operation) {
        // Download last issues unless auto download is disabled.
        if (appConfig.isAutoDownloadDisabled() == false) {
            // Runs the same automatic download pass as a finished title or remote-issue fetch, but
            // isAutoDownloadDisabled is checked only here.
            autoDownloadIssues();
        }
    }

    /*
     * ---- USE CONSUMABLE LISTENERS ----
     */

    @Override
    public void onUseConsumableStarted(final KCUseConsumableOperation operation, final KCConsumable consumable, final KCIssue issue) {
        Log.i(logTag, "start: KCUseConsumableOperation");
    }

    @Override
    public void onUseConsumableFailed(final KCUseConsumableOperation operation, final KCConsumable consumable, final KCIssue issue) {
        Log.i(logTag, "fail: KCUseConsumableOperation");
    }

    @Override
    public void onUseConsumableFinished(final KCUseConsumableOperation operation, final KCConsumable consumable, final KCIssue issue) {
        Log.i(logTag, "finish: KCUseConsumableOperation");
        Realm realm = RealmHelper.getRealm();
        // Lists the unused consumables sorted by expiresDate in ascending order, so the first one
        // expires soonest.
        RealmResults<KCConsumable> notExpiredConsumables =
                realm.where(KCConsumable.class).equalTo("isUsed", false).findAll();

        RealmResults<KCConsumable> notExpiredSortedConsumables = notExpiredConsumables.sort("expiresDate");
        KCMember currentMember = KCMember.getMainAuthenticatedMember();
        KCSale bougthSubscription = null;

        // Without an authenticated member no subscription is searched for; otherwise the first
        // auto-renewing sale of that member is used.
        if (currentMember != null) {
            bougthSubscription = realm.where(KCSale.class).equalTo("member.objectId", currentMember.getObjectId()).equalTo("automaticRenew", true).findFirst();
        }

        // first(null) returns null on an empty result, and then no toast is shown.
        KCConsumable firstExpiredConsumable = notExpiredSortedConsumables.first(null);
        if (firstExpiredConsumable != null) {
            String toastText;

            // With an expiry date, the toast gets 1, the count of unused consumables and that
            // date. Without one, it gets 1 and the subscription's expiration date, or an empty
            // string when no such date is found.
            if (firstExpiredConsumable.getExpiresDate() != null) {
                toastText = String.format(getString(R.string.ks_core_consumable_use_finish_toast), 1, notExpiredSortedConsumables.size(), DateFormatter.getInstance().format(firstExpiredConsumable.getExpiresDate()));
            } else {
                String formatedExpirationDate = bougthSubscription != null && bougthSubscription.getExpirationDate() != null ? DateFormatter.getInstance().format(bougthSubscription.getExpirationDate()) : "";
                toastText = String.format(getString(R.string.ks_core_consumable_use_finish_no_remaining_credits_toast), 1, formatedExpirationDate);
            }

            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * ---- FETCH ISSUES LISTENERS ----
     */
    /**
     * {@inheritDoc}
     */
    @Override
    public void onFetchRemoteIssuesStarted(final KCFetchRemoteIssuesForVersionOperation operation) {
        Log.i(logTag, "start: KCFetchRemoteIssuesForVersionOperation");
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onFetchRemoteIssuesFinished(final KCFetchRemoteIssuesForVersionOperation operation) {
        Log.i(logTag, "finish: KCFetchRemoteIssuesForVersionOperation");
        // A finished remote issue fetch starts the automatic download pass, with no
        // isAutoDownloadDisabled check.
        autoDownloadIssues();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onFetchRemoteIssuesFailed(final KCFetchRemoteIssuesForVersionOperation operation) {
        Log.i(logTag, "fail: KCFetchRemoteIssuesForVersionOperation");
    }

    @Override
    public void onFetchTitlesStarted(KCFetchTitlesOperation operation) {
    }

    @Override
    public void onFetchTitlesFailed(KCFetchTitlesOperation operation) {
    }

    @Override
    public void onFetchTitlesFinished(KCFetchTitlesOperation operation) {
        // A finished title fetch also starts the automatic download pass, with no
        // isAutoDownloadDisabled check.
        autoDownloadIssues();
    }

    @Override
    public void onFetchCategoriesStarted(KCFetchCategoriesOperation operation) {

    }

    @Override
    public void onFetchCategoriesFailed(KCFetchCategoriesOperation operation) {

    }

    /**
     * A finished category fetch may reveal new category names; refreshCategories then fetches
     * again once, as described there.
     */
    @Override
    public void onFetchCategoriesFinished(KCFetchCategoriesOperation operation) {
        // New catalogs
        refreshCategories();
    }
}
