/*
 * Default configuration for the kiosk shell: an abstract base whose plain getters return fallbacks
 * that a brand's subclass overrides one method at a time. Many defaults are chained to other
 * getters, so overriding one method moves every value derived from it. Examples are accent and
 * toolbar colors following the primary color, item sizes following issue cell sizes, and the
 * support address following the contact address. A few methods build objects rather than return
 * values: the side menu list, carousel headers, the article web view, and the sign-in callback
 * handler, which stores the main member's token on the session's worker thread.
 */
package com.evdarix.mlks.config;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.actions.PurchaseRestorer;
import com.evdarix.mlks.actions.UiHelper;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.common.SideMenuItem;
import com.evdarix.mlks.core.events.AppEvent;
import com.evdarix.mlks.core.ui.carousel.CarouselView;
import com.evdarix.mlks.custom.CustomViewDescriptor;
import com.evdarix.mlks.kiosk.KioskHomeFragment;
import com.evdarix.mlks.library.LibraryPagerFragment;
import com.evdarix.mlks.ui.web.WebFragment;
import com.evdarix.mlks.widgets.WidgetFactory;

import io.reactivex.Observer;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the kiosk; the app's brand settings override what they change. Sizes are in pixels,
 * colors are ARGB ints, intervals are in milliseconds.
 */
public abstract class AppSettings {

    /** Values of the remote configuration, filled by RemoteConfigObserver. */
    private final Map<String, Object> remoteConfig = new HashMap<>();

    //
    // Application and backend
    //

    public String getVersionName() { return null; }

    /**
     * As with the getters around it, zero or null means the brand has not set the value.
     */
    public int getVersionCode() { return 0; }

    public String getAppName() { return null; }

    public String getAppId() { return null; }

    public String getApiKey() { return null; }

    public int getPublisherId() { return 0; }

    public String getSubscriptionProviderId() { return null; }

    /** The kiosk backend; the System property kiosk.api.url overrides it. */
    public String getApiUrl() {
        // The property is read on every call, so a value set at run time takes effect on the next
        // call; without it the built-in URL is returned.
        return System.getProperty("kiosk.api.url", "https://api.kiosk.evdarix.com/v1");
    }

    public String getLicenseKey() { return null; }

    public boolean isPurchaseEnabled() { return false; }

    /**
     * Follows isPurchaseEnabled unless overridden; getSideMenuItems checks this one for the
     * restore-purchases entry.
     */
    public boolean isInAppPurchaseEnabled() { return isPurchaseEnabled(); }

    public String getDisplayName(Context context) {
        // Uses the application label as loaded by the package manager; getDialogTitle falls back
        // to it.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public Drawable getLogo(Context context) { return null; }

    public String getDialogTitle(Context context) { return getDisplayName(context); }

    public String getWelcomeMessage(Context context) { return null; }

    public String getContactEmail() { return null; }

    /**
     * Falls back to the contact address; a null here also drops the support entry from the side
     * menu.
     */
    public String getSupportEmail() { return getContactEmail(); }

    public String getPrivacyPolicyUrl() { return null; }

    public String getTermsOfSaleUrl() { return null; }

    public String getPushEnvironment() { return "production"; }

    public String getPushChannel() { return null; }

    //
    // Account
    //

    public boolean isLoginEnabled() { return false; }

    public boolean isLoginRequired() { return false; }

    public boolean isAccountActivationEnabled() { return false; }

    public String getForgotPasswordUrl() { return null; }

    public String getRegistrationUrl() { return null; }

    public String getSubscriberLoginText(Context context) { return null; }

    public String getSubscriberLoginDetails(Context context) { return null; }

    public String getActivationButtonText(Context context) { return null; }

    /** A sign-in web page; null signs in on the account screen. */
    public String getAuthenticationUrl() { return null; }

    public String getAuthenticationCallbackUrl() { return null; }

    /** The sign-in page reached its callback URL: the main member signs in with the URL's token and the kiosk shows. */
    public void handleAuthenticationCallback(KioskActivity activity, WebFragment fragment, String url) {
        final Session session = activity.getSession();
        // A URL without a token parameter gives null, which is then stored as the member's token.
        final String token = Uri.parse(url).getQueryParameter("token");
        // Database work runs on the session's worker thread, so this method returns before the
        // member is stored or signed in.
        session.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                Realm realm = RealmHelper.getRealm();
                // Finding or creating the main member, setting its token and marking it main all
                // happen in one transaction, so the change is committed as a whole.
                realm.beginTransaction();
                KCMember member = realm.where(KCMember.class).equalTo("isMain", true).findFirst();
                if (member == null) {
                    // With no main member yet, as on a first sign-in, a new one is created to hold
                    // the token.
                    member = RealmHelper.createObject(realm, KCMember.class);
                }
                member.setToken(token);
                KCMember.useAsMainMember(session, member);
                realm.commitTransaction();
                // Authentication starts only after the commit, once the token is stored.
                KCMember.authenticate(session, member);
            }
        });
        // Runs at once on the calling thread without waiting for the posted task, so the first
        // entry may open before sign-in finishes.
        activity.openFirstAvailableEntry();
    }

    //
    // Kiosk
    //

    /** 0 titles, 1 category list, 2 by category count. */
    public int getKioskMode() { return 2; }

    public String getMainCategoryName() { return null; }

    /** The name a category is known by; a null category stands for the whole catalog. */
    public String getCategoryName(KCCategory category) {
        // For example, a null category gives "all", while a real category gives its own name.
        return category != null ? category.getName() : "all";
    }

    /**
     * Unlike getCategoryName, this expects a non-null category.
     */
    public String getCategoryTitle(KCCategory category) { return category.getName(); }

    /**
     * 600000 ms is ten minutes; the issue fetch interval below defaults to the same.
     */
    public long getRefreshInterval() { return 600000L; }

    public long getIssueFetchInterval() { return 600000L; }

    public boolean isVersionFetchEnabled() { return true; }

    public boolean isIssueFetchEnabled() { return true; }

    public boolean hasOfflineMode() { return true; }

    public boolean isAutoDownloadDisabled() { return false; }

    public boolean isConsumablesEnabled() { return true; }

    public boolean isSalesEnabled() { return true; }

    public boolean isLibraryPurchasesEnabled() { return true; }

    public boolean isSearchEnabled() { return true; }

    public boolean isSidePanelEnabled() { return true; }

    public boolean isScrollToTopEnabled() { return false; }

    public boolean hasSummary(KCIssue issue) { return true; }

    public boolean hasPreview(KCIssue issue) { return true; }

    /**
     * Collections.emptyMap is immutable, so a brand that needs options must override this and
     * return its own map.
     */
    public Map<String, Object> getSessionOptions() { return Collections.emptyMap(); }

    /** Extra content lists fetched with the catalog. */
    public Collection<String> getExtraContent() { return Arrays.asList("products", "terms"); }

    /**
     * Returns the live field, not a copy, so what one caller puts in is seen by every later reader
     * of these settings.
     */
    public Map<String, Object> getRemoteConfig() { return remoteConfig; }

    /** Side menu entries; a null entry starts a new group. */
    public List<SideMenuItem> getSideMenuItems(final KioskActivity activity) {
        // Entries come in a fixed order: kiosk, library, account if login is on, and a null group
        // break. Then come restore purchases, privacy policy, terms of sale and support, each only
        // when its setting allows. With all defaults this gives three entries: kiosk, library,
        // null.
        final List<SideMenuItem> items = new ArrayList<>();
        items.add(new SideMenuItem(activity.getString(R.string.ks_kiosk_title), 0, KioskHomeFragment.class, null));
        items.add(new SideMenuItem(activity.getString(R.string.ks_library_title), 0, LibraryPagerFragment.class, null));
        if (isLoginEnabled()) {
            items.add(new SideMenuItem(activity.getString(R.string.ks_shell_menu_account), 0, null, new Runnable() {
                @Override
                public void run() {
                    UiHelper.showLoginOrAccount(activity, true);
                }
            }));
        }
        items.add(null);
        if (isInAppPurchaseEnabled()) {
            items.add(new SideMenuItem(activity.getString(R.string.ks_shell_menu_restore_purchases), 0, null, new Runnable() {
                @Override
                public void run() {
                    // The session's purchase backend is looked up when the entry is tapped, not
                    // when the menu is built.
                    PurchaseRestorer.restorePurchases(activity, activity.getSession().getPurchaseBackend());
                }
            }));
        }
        addWebItem(items, activity, R.string.ks_shell_menu_privacy_policy, getPrivacyPolicyUrl());
        addWebItem(items, activity, R.string.ks_shell_menu_terms_of_sale, getTermsOfSaleUrl());
        if (getSupportEmail() != null) {
            items.add(new SideMenuItem(activity.getString(R.string.ks_shell_menu_support), 0, null, new Runnable() {
                @Override
                public void run() {
                    IssueActions.emailSupport(activity, false, null);
                }
            }));
        }
        return items;
    }

    /**
     * Adds nothing for a null URL, so a brand leaves out a page by not overriding its getter. The
     * title is resolved once and used both as the menu label and as the web page's title.
     */
    private static void addWebItem(List<SideMenuItem> items, final KioskActivity activity, int titleRes, final String url) {
        if (url == null) {
            return;
        }
        final String title = activity.getString(titleRes);
        items.add(new SideMenuItem(title, 0, null, new Runnable() {
            @Override
            public void run() {
                activity.replaceRootFragment(WebFragment.newInstance(url, title));
            }
        }));
    }

    //
    // Carousel and headers
    //

    /** 0: the category header shows the carousel, 1: the home header does (see the brand settings). */
    public int getCarouselMode() { return 0; }

    public String getHomeCarouselUrl() { return null; }

    public String getCategoryCarouselUrl(KCCategory category) { return null; }

    /** Header of the category list (home); null for none. */
    public View createHeaderView(KioskActivity activity) {
        // Each call builds a new CarouselView from the home carousel URL; without a URL there is
        // no header.
        final String url = getHomeCarouselUrl();
        return url != null ? new CarouselView(activity, url) : null;
    }

    /** Header of a category's title tabs; null for none. */
    public View getHeaderView(KioskActivity activity, KCCategory category) {
        // Same as createHeaderView but per category, with the URL from getCategoryCarouselUrl.
        final String url = getCategoryCarouselUrl(category);
        return url != null ? new CarouselView(activity, url) : null;
    }

    /**
     * 180 dp, for example 360 px at density 2.
     */
    public int getHeaderHeight(Context context) { return dp(context, 180); }

    /**
     * The category is ignored by default, so every category header gets the home height unless
     * overridden.
     */
    public int getHeaderHeight(Context context, KCCategory category) { return getHeaderHeight(context); }

    public boolean isHeaderHiddenForMembers() { return false; }

    public boolean isHeaderForMembersOnly() { return false; }

    //
    // Hooks handed in by an app
    //

    public SparseArray<WidgetFactory<? extends View>> getWidgetFactories(Context context) { return new SparseArray<>(); }

    /**
     * Returns a new empty SparseArray on each call, as getWidgetFactories does.
     */
    public SparseArray<CustomViewDescriptor<? extends View>> getCustomViews(Context context) { return new SparseArray<>(); }

    public boolean isAnalyticsEnabled() { return false; }

    /**
     * Null means no analytics observer; isAnalyticsEnabled defaults to false as well.
     */
    public Observer<AppEvent> createAnalyticsObserver(KioskActivity activity) { return null; }

    //
    // Reader and sharing
    //

    public boolean areSectionsEnabled() { return true; }

    public boolean usePageNumbersAsArticleSections() { return false; }

    public boolean isArticlesSharingEnabled() { return true; }

    public boolean isShareByEmail() { return false; }

    /** Base URL of shared article links; null shares the article's text. */
    public String getShareBaseUrl() { return null; }

    public String getShareArticlePrefix(KCIssue issue, PdfReader.Article article) { return ""; }

    public String getShareArticleHeader(Context context) { return ""; }

    /** Longest shared text; a negative value keeps it whole. */
    public int getShareArticleMaxLength() { return -1; }

    /**
     * Reads article.title directly, so the article must be non-null.
     */
    public String getShareArticleSubject(KCIssue issue, PdfReader.Article article) { return article.title; }

    /**
     * testProgramName is not used by default; every view returned shares ArticleWebView's static
     * text zoom.
     */
    public ArticleWebView createArticleWebView(Context context, String testProgramName) {
        return new ArticleWebView(context);
    }

    //
    // Theme
    //

    public int getPrimaryColor() { return 0xff000000; }

    /**
     * Accent follows primary, and the progress, icon tint, dialog and positive button colors
     * follow accent. The toolbar, status bar and tab background follow primary through
     * getToolbarColor. Overriding getPrimaryColor to 0xff3366cc alone thus recolors all of them.
     */
    public int getAccentColor() { return getPrimaryColor(); }

    public int getToolbarColor() { return getPrimaryColor(); }

    public int getStatusBarColor() { return getToolbarColor(); }

    public int getToolbarTextColor() { return 0xffffffff; }

    /** Text on the primary color (category rows, issue cards). */
    public int getTextColor() { return 0xffffffff; }

    public float getTextSize() { return 16f; }

    public Typeface getTypeface(Context context) { return Typeface.DEFAULT; }

    public Typeface getMenuTypeface(Context context) { return Typeface.DEFAULT; }

    public Typeface getSelectedMenuTypeface(Context context) { return Typeface.DEFAULT_BOLD; }

    public int getMenuTextColor() { return 0xff000000; }

    public int getBackgroundColor() { return 0xffffffff; }

    /**
     * The position is ignored by default, so all category rows share the primary color.
     */
    public int getCategoryBackgroundColor(int position) { return getPrimaryColor(); }

    public int getTabBackgroundColor() { return getToolbarColor(); }

    /**
     * Tabs take their text color from the toolbar text color, which is white unless overridden.
     */
    public int getTabTextColor() { return getToolbarTextColor(); }

    public int getProgressColor() { return getAccentColor(); }

    public int getIconTintColor() { return getAccentColor(); }

    public int getDialogButtonColor() { return getAccentColor(); }

    public int getDialogButtonTextColor() { return getAccentColor(); }

    public int getPositiveButtonColor() { return getAccentColor(); }

    public int getSelectedSectionTextColor() { return 0xffffffff; }

    /** -1 keeps the default snackbar color. */
    public int getSnackbarColor() { return -1; }

    public int getSnackbarBackgroundColor() { return -1; }

    //
    // Sizes
    //

    public int getPadding(Context context) { return dp(context, 8); }

    public int getSpacing(Context context) { return dp(context, 8); }

    /**
     * 160 by 300 dp; getItemWidth and getItemHeight below follow these unless overridden.
     */
    public int getIssueCellWidth(Context context) { return dp(context, 160); }

    public int getIssueCellHeight(Context context) { return dp(context, 300); }

    public int getItemWidth(Context context) { return getIssueCellWidth(context); }

    public int getItemHeight(Context context) { return getIssueCellHeight(context); }

    /** The version name above the version's latest issue. */
    public int getVersionCellHeight(Context context) { return getIssueCellHeight(context); }

    public int getCategoryColumnWidth(Context context) { return dp(context, 160); }

    public int getCategoryRowHeight(Context context) { return dp(context, 280); }

    protected static int dp(Context context, float value) {
        // applyDimension with COMPLEX_UNIT_DIP multiplies by the context's display density, and
        // the result is then rounded: 8 dp at density 2.625 gives 21 px. Unlike DisplayUtils.dp,
        // this uses the given context's metrics.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }
}
