/*
 * Shows the catalog titles of one category, or every in-catalog title when there is no category,
 * as swipeable pages with a tab strip and an optional header above them; each page is an
 * IssueListFragment. onCreate resolves the category and the starting title from saved state or
 * arguments, queries Realm, and keeps a detached copy of the results for the pager adapter.
 * onCreateView builds the views in code, and a gesture detector on the root slides the header and
 * tabs up by at most the header height, moving the pager with them. A Realm change only sets a
 * flag, and a 5-second timer started in onStart applies it on the main thread. Sync updates
 * rebuild the header.
 */
package com.evdarix.mlks.kiosk.titles;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evdarix.lib.mlkc.core.sync.SyncTask;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.collections.MapHelper;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.AppResources;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.ui.base.BaseFragment;
import com.evdarix.mlks.ui.base.CatalogListener;
import com.evdarix.mlks.core.events.AppEvent;
import com.evdarix.mlks.core.ui.views.EmptyView;
import com.evdarix.mlks.kiosk.versions.IssueListFragment;
import com.trello.rxlifecycle2.android.FragmentEvent;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class KioskTitlesFragment extends BaseFragment implements SyncTask.Listener, CatalogListener, RealmChangeListener<RealmResults<KCTitle>> {

    /**
     * Assigned once in the static initializer, so every instance gives its pager the same id; the
     * state pager adapter places its child fragments in the container with this id.
     */
    private static final int viewId;

    static {
        viewId = View.generateViewId();
    }

    /**
     * Id of the title requested at creation; onSaveInstanceState writes it back unchanged, so a
     * restore looks up this same title again.
     */
    private String titleObjectId;
    private KCCategory category;
    /**
     * Page to select when the view is next built: found in onCreate, stored again by
     * onDestroyView, and set to -1 once applied.
     */
    private int pendingPosition = 0;
    private int currentPosition = 0;
    /**
     * Detached copy of titleResults that the pager adapter reads; it changes only when the timer
     * in onStart replaces it.
     */
    private List<KCTitle> titles = Collections.emptyList();
    private RealmResults<KCTitle> titleResults;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private EmptyView emptyView;
    /**
     * Width from the last measure pass; header and tab heights are measured at this exact width,
     * and a new width resets scrollOffset.
     */
    private int lastWidth = 0;
    /**
     * Vertical shift of the header and tabs, kept within [-header height, 0].
     */
    private int scrollOffset = 0;
    /**
     * Set by onChange and cleared by the timer in onStart once the new titles are shown.
     */
    private boolean dataChanged = false;

    private LinearLayout scrollContent;
    private LinearLayout headerContainer;
    private View headerView;

    /**
     * Only object ids go into the arguments; a null category or title leaves its key out, and
     * onCreate then gets null from getString.
     */
    public static KioskTitlesFragment newInstance(KCCategory category, KCTitle title) {
        KioskTitlesFragment f = new KioskTitlesFragment();
        Bundle args = new Bundle();
        if (category != null) args.putString("CATEGORY_OBJECTID", category.getObjectId());
        if (title != null) args.putString("TITLE_OBJECTID", title.getObjectId());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both registrations are undone in onDestroy.
        if (activity != null) {
            activity.getSession().addSyncListener(this);
            activity.addListener(this);
        }
        
        Realm realm = RealmHelper.getRealm();
        KCTitle t = null;

        // Read the arguments
        if (savedInstanceState != null) {
            category = realm.where(KCCategory.class)
                .equalTo("objectId", savedInstanceState.getString("CATEGORY_OBJECTID", null))
                .findFirst();
            titleObjectId = savedInstanceState.getString("TITLE_OBJECTID", null);
            t = realm.where(KCTitle.class)
                .equalTo("objectId", titleObjectId)
                .findFirst();
        } else if (getArguments() != null) {
            category = realm.where(KCCategory.class)
                .equalTo("objectId", getArguments().getString("CATEGORY_OBJECTID", null))
                .findFirst();
            titleObjectId = getArguments().getString("TITLE_OBJECTID", null);
            t = realm.where(KCTitle.class)
                .equalTo("objectId", titleObjectId)
                .findFirst();
        }

        // Read titles from the database
        if (category != null) {
            titleResults = realm.where(KCTitle.class)
                .equalTo("categories.mid", category.getMid())
                .equalTo("inCatalog", true)
                .findAll()
                .sort("position");
            titles = realm.copyFromRealm(titleResults);
        } else {
            titleResults = realm.where(KCTitle.class)
                .equalTo("inCatalog", true)
                .findAll()
                .sort("position");
            titles = realm.copyFromRealm(titleResults);
        }

        // Find the current position
        if (t != null) {
            for (int i = 0; i < titles.size(); ++i) {
                if (titles.get(i).getObjectId().equals(t.getObjectId())) {
                    pendingPosition = i;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // With no activity the fragment returns no view.
        if (activity == null) return null;
        AppSettings settings = activity.getAppConfig();


        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // Any scroll, horizontal too, blocks clicks in the issue lists until the next
                // ACTION_DOWN clears the block in the root.
                IssueListFragment.setClickBlocked(true);

                // Vertical scrolling only
                if (Math.abs(distanceX) < Math.abs(distanceY)) {
                    // distanceY is positive when the finger moves up, so the offset goes down.
                    // With a 200 px header, offset 0 and distanceY 30 give -30; further upward
                    // scrolls stop at -200, and downward ones stop at 0.
                    int nextOffset = scrollOffset - Math.round(distanceY);

                    // The maximum scroll step is header height
                    final int minOffset = -getHeaderHeight();
                    if (nextOffset < minOffset) {
                        scrollOffset = minOffset;
                    } else if (nextOffset > 0) {
                        scrollOffset = 0;
                    } else {
                        scrollOffset = nextOffset;
                    }

                    if (scrollContent != null) scrollContent.setY(scrollOffset);
                    // The pager sits just below the header and tabs, wherever they have been
                    // shifted.
                    if (viewPager != null)
                        viewPager.setY(scrollOffset + getContentHeight());
                }
                return true;
            }
        });

        FrameLayout root = new FrameLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent e) {

                // Clearing the block on ACTION_DOWN, before the detector sees the event, starts
                // each gesture with clicks allowed.
                switch (e.getAction()) {
                    // Reset clickBlocked
                    case MotionEvent.ACTION_DOWN:
                        IssueListFragment.setClickBlocked(false);
                        break;
                    default:
                        break;
                }

                // The detector sees every event first, but super still dispatches it, so the
                // children get the same touches.
                gestureDetector.onTouchEvent(e);
                return super.dispatchTouchEvent(e);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                int height = MeasureSpec.getSize(heightMeasureSpec);
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // A width change, such as on rotation, shows the header fully again; lastWidth is
                // updated before the height helpers use it.
                if (width != lastWidth) {
                    scrollOffset = 0;
                    lastWidth = width;
                }

                if (scrollContent != null) scrollContent.setY(scrollOffset);
                if (viewPager != null) {
                    viewPager.setY(scrollOffset + getContentHeight());
                    // Adding the header height lets the pager reach the bottom once the header is
                    // fully scrolled off. With height 1000, header 200 and tabs 100, the pager is
                    // 900 tall: at offset 0 it starts at y 300, and at offset -200 it starts at y
                    // 100 and ends at 1000.
                    viewPager.getLayoutParams().height = height - getContentHeight() + getHeaderHeight();
                }

                // Called after the pager's layout params change, so this pass uses the new height.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(settings.getBackgroundColor());

        // Create the scroll content
        scrollContent = new LinearLayout(getContext());
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(scrollContent);

        // Create the header container
        headerContainer = new LinearLayout(getContext());
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollContent.addView(headerContainer);

        // Needs headerContainer in place, since rebuildHeader returns early without it.
        rebuildHeader();

        tabLayout = new TabLayout(getContext());
        // Scrollable tabs, fill gravity
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setSelectedTabIndicatorColor(settings.getAccentColor());
        tabLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tabLayout.setBackgroundColor(settings.getTabBackgroundColor());
        tabLayout.setTabTextColors(settings.getTabTextColor(), settings.getTabTextColor());
        scrollContent.addView(tabLayout);

        // View pager
        viewPager = new ViewPager(getContext());
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewPager.setBackgroundColor(0xffffffff);
        viewPager.setId(viewId);
        // The adapter reads the titles field on each call, so replacing the list and calling
        // notifyDataSetChanged makes it show the new titles.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return IssueListFragment.newInstance(titles.get(position));
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position).getName();
            }

            @Override
            public int getCount() {
                return titles.size();
            }
        });
        root.addView(viewPager);

        // Realm watcher
        if (titleResults != null) titleResults.addChangeListener(this);

        // Set current position without animation
        if (pendingPosition > 0) {
            viewPager.setCurrentItem(pendingPosition, false);
            currentPosition = pendingPosition;
            pendingPosition = -1;
        }

        // Make tabLayout watching over the viewPager
        tabLayout.setupWithViewPager(viewPager, true);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                // Calling super keeps the tab indicator in step before the position is recorded
                // and the title is announced.
                super.onPageSelected(position);

                currentPosition = position;
                if (activity != null)
                    activity.getActionSubject().onNext(new AppEvent(AppEvent.EventType.KIOSK_PRESENT_TITLE, MapHelper.create("title", titles.get(position))));
            }
        });

        // Tabs show only when there are two or more titles.
        updateTabVisibility();

        // Create empty view
        if (titles.size() == 0) {
            emptyView = new EmptyView(activity);
            emptyView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            root.addView(emptyView);
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Batch change if needed
        Flowable.interval(5000L, 5000L, TimeUnit.MILLISECONDS)
            .onBackpressureDrop()
            .compose(bindUntilEvent(FragmentEvent.STOP))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    if (dataChanged) {
                        // Copies again from the live results, which Realm has already updated.
                        titles = RealmHelper.getRealm().copyFromRealm(titleResults);
                        if (viewPager != null) viewPager.getAdapter().notifyDataSetChanged();
                        updateTabVisibility();
                        hideEmptyView();
                        dataChanged = false;
                    }
                }
            });

        getActivity().setTitle(getTitle(getContext()));

        if (activity != null) {
            // Present the kiosk
            PublishSubject<AppEvent> eventSubject = activity.getActionSubject();
            // The category can be null here; the title event is sent only if currentPosition is a
            // valid index, which also covers an empty list.
            eventSubject.onNext(new AppEvent(AppEvent.EventType.KIOSK_PRESENT_CATEGORY, MapHelper.create("category", category)));
            if (currentPosition < titles.size())
                eventSubject.onNext(new AppEvent(AppEvent.EventType.KIOSK_PRESENT_TITLE, MapHelper.create("title", titles.get(currentPosition))));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (titleResults != null) titleResults.removeChangeListener(this);
        // Keeps the shown page so a rebuilt view returns to it.
        if (viewPager != null) pendingPosition = viewPager.getCurrentItem();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activity != null) {
            activity.getSession().removeSyncListener(this);
            activity.removeListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TITLE_OBJECTID", titleObjectId);
        if (category != null) outState.putString("CATEGORY_OBJECTID", category.getObjectId());
    }

    @Override
    public void onChange(RealmResults<KCTitle> element) {
        dataChanged = true;
    }

    /**
     * Measures the header and tabs at the last known width with no height limit; before the first
     * measure, lastWidth is 0.
     */
    private int getContentHeight() {
        int h = 0;
        if (scrollContent != null) {
            scrollContent.measure(View.MeasureSpec.makeMeasureSpec(lastWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);
            h = scrollContent.getMeasuredHeight();
        }
        return h;
    }

    /**
     * Returns 0 when there is no header, which pins the scroll offset at 0. A configured
     * WRAP_CONTENT height is measured without a limit, and any other value as an exact height.
     */
    private int getHeaderHeight() {
        int h = 0;
        if (headerView != null && activity != null) {
            final int hheight = activity.getAppConfig().getHeaderHeight(getContext(), category);
            headerView.measure(View.MeasureSpec.makeMeasureSpec(lastWidth, View.MeasureSpec.EXACTLY),
            hheight == ViewGroup.LayoutParams.WRAP_CONTENT
                    ? View.MeasureSpec.UNSPECIFIED
                    : View.MeasureSpec.makeMeasureSpec(hheight, View.MeasureSpec.EXACTLY));
            h = headerView.getMeasuredHeight();
        }
        return h;
    }

    private void updateTabVisibility() {
        if (tabLayout != null) {
            if (titles.size() > 1) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }
    }

    private void hideEmptyView() {
        if (titles.size() > 0 && emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getTitle(Context context) {
        // Without a category, or without an activity, the default kiosk title is used.
        if (category == null || activity == null) return context.getString(AppResources.StringRes.ks_kiosk_title);
        return activity.getAppConfig().getCategoryTitle(category);
    }

    /**
     * Called from onCreateView and, through refresh, after each sync update; it drops any old
     * header and asks the settings for a new one.
     */
    private void rebuildHeader() {
        if (headerContainer == null || activity == null) return;

        // Remove all children
        if (headerContainer.getChildCount() > 0) headerContainer.removeAllViews();

        // Create the view
        AppSettings settings = activity.getAppConfig();
        // A header is requested unless it is set for members only and a member is authenticated;
        // then there is none.
        if (!settings.isHeaderForMembersOnly() || KCMember.getMainAuthenticatedMember() == null) {
            headerView = settings.getHeaderView(activity, category);
        } else {
            headerView = null;
        }

        if (headerView != null) {

            // Remove self from parent
            if (headerView.getParent() != null) {
                ViewParent parent = headerView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(headerView);
                }
            }

            // Consume clicks on the header
            if (!headerView.hasOnClickListeners()) {
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            // The height comes from the settings and can be WRAP_CONTENT or a fixed size, matching
            // getHeaderHeight.
            headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, settings.getHeaderHeight(activity, category)));
            headerContainer.addView(headerView);
        }
    }

    /**
     * Rebuilds only the header; the titles change through the Realm listener.
     */
    public void refresh() {
        rebuildHeader();
    }

    @Override
    public void onStarted(SyncTask task) {
    }

    @Override
    public void onFinished(SyncTask task) {
    }

    /**
     * The header depends on the authenticated member and the category, so it is rebuilt after each
     * sync update.
     */
    @Override
    public void onUpdated(SyncTask task) {
        refresh();
    }
}
