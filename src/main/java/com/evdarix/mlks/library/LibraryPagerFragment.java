/*
 * Hosts the library tabs in a ViewPager, with a tab bar above it only when library purchases are
 * enabled. With purchases the pager has two pages, local issues and purchases, each a
 * LibraryIssuesFragment created with its page index; without them it has only the local page and
 * no tabs. The "SCREEN_SELECTED" argument picks the starting page when the adapter has that many
 * pages. Each page selection, and each onStart, publishes an event telling whether the local or
 * the remote library is shown, chosen from currentTab.
 */
package com.evdarix.mlks.library;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evdarix.mlks.AppResources;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.events.AppEvent;
import com.evdarix.mlks.ui.base.BaseFragment;

/**
 * Container of library local and library remote fragments.
 */
public final class LibraryPagerFragment extends BaseFragment {
    // ==========================================================================
    // Constants
    // ==========================================================================
    private static final int pagerId = View.generateViewId();

    // ==========================================================================
    // Variables
    // ==========================================================================
    private int currentTab = 0;

    // ==========================================================================
    // New instance
    // ==========================================================================

    public static LibraryPagerFragment newInstance(int selectedItemPosition) {
        Bundle bundle = new Bundle();
        bundle.putInt("SCREEN_SELECTED", selectedItemPosition);

        LibraryPagerFragment libraryPagerFragment = new LibraryPagerFragment();
        libraryPagerFragment.setArguments(bundle);

        return libraryPagerFragment;
    }

    // ==========================================================================
    // Fragment Lifecycle
    // ==========================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (activity == null) {
            return null;
        }

        // settings
        final AppSettings settings = activity.getAppConfig();

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );

        TabLayout tabLayout = null;
        // Tabs are built only when there are two pages to switch between, the same condition
        // getCount uses below.
        if (settings.isLibraryPurchasesEnabled()) {
            // Tab Layout
            tabLayout = new TabLayout(getContext());
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setSelectedTabIndicatorColor(settings.getAccentColor());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            tabLayout.setLayoutParams(layoutParams);
            tabLayout.setBackgroundColor(settings.getPrimaryColor());
            // Normal and selected text share one colour, so only the accent-coloured indicator
            // marks the selected tab.
            tabLayout.setTabTextColors(settings.getTabTextColor(), settings.getTabTextColor());

            root.addView(tabLayout);
        }

        // ViewPager
        ViewPager viewPager = new ViewPager(getContext());
        // Weight 1 lets the pager take all the height left under the optional tab bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        );
        viewPager.setLayoutParams(layoutParams);
        viewPager.setBackgroundColor(Color.WHITE);
        // FragmentPagerAdapter names its child fragments after the container id, so the pager
        // needs one; the id is generated once per process and shared by every instance.
        viewPager.setId(pagerId);

        root.addView(viewPager);

        // Adapter
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Page 0 becomes local issues and page 1 purchases, because LibraryIssuesFragment
                // treats any non-zero position as remote.
                return LibraryIssuesFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                // Must agree with whether the tab bar was built above; both read the same setting.
                return settings.isLibraryPurchasesEnabled() ? 2 : 1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return (position == 0)
                        ? LibraryPagerFragment.this.getString(AppResources.StringRes.ks_library_navigation_filter_local)
                        : LibraryPagerFragment.this.getString(AppResources.StringRes.ks_library_navigation_filter_purchases);
            }
        });

        // OnPageChangeListener
        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Remembered so onStart() can announce the same page again later.
                        currentTab = position;
                        // Page 0 maps to the local event and any other page to the remote one, as
                        // in onStart.
                        if (activity != null) {
                            activity.getActionSubject().onNext(
                                    new AppEvent(
                                            (currentTab == 0)
                                                    ? AppEvent.EventType.LIBRARY_PRESENT_LOCAL
                                                    : AppEvent.EventType.LIBRARY_PRESENT_REMOTE,
                                            null)
                            );
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                }
        );

        // Link with tab layout
        if (tabLayout != null) {
            // Creates one tab per page, titled by getPageTitle, and keeps the tabs and the pager
            // showing the same page.
            tabLayout.setupWithViewPager(viewPager);

            // Select the matching page when a tab is selected
            tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        }

        // Initial position
        if (getArguments() != null) {
            int selectedItemPosition = getArguments().getInt("SCREEN_SELECTED");
            // A missing key reads as 0, and a position the adapter lacks is ignored, leaving the
            // first page; for example, position 1 with only the local page. Switching without
            // animation goes straight to the page.
            if (selectedItemPosition < viewPager.getAdapter().getCount()) {
                viewPager.setCurrentItem(selectedItemPosition, false);
            }
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (activity != null) {
            // Publishes on every start, not only on page changes, so returning to the library
            // announces the page last selected.
            activity.getActionSubject().onNext(
                    new AppEvent(
                            (currentTab == 0)
                                    ? AppEvent.EventType.LIBRARY_PRESENT_LOCAL
                                    : AppEvent.EventType.LIBRARY_PRESENT_REMOTE,
                            null)
            );
        }
    }

    // ==========================================================================
    // BaseFragment Lifecycle
    // ==========================================================================

    @Override
    public String getTitle(Context context) {
        return context.getString(AppResources.StringRes.ks_library_title);
    }
}
