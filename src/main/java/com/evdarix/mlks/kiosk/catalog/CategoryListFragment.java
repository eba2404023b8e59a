/*
 * Shows the kiosk catalogue as one vertical RecyclerView. Adapter position 0 holds a configurable
 * header, widget rows sit at positions taken from the keys of the configured widget factories, and
 * every other position binds a KCCategory from live Realm results sorted by position. onCreate
 * registers for session operation events, checks each widget class by building one instance, and
 * queries the categories; onCreateView then builds the header and the list. Each finished
 * operation rebuilds the header and rebinds the list. The screen is locked between onResume and
 * onPause, and each start announces the catalogue with an app event.
 */
package com.evdarix.mlks.kiosk.catalog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evdarix.foundation.log.Logger;
import com.evdarix.lib.mlkc.common.collections.ObjectCollection;
import com.evdarix.lib.mlkc.core.operations.Operation;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.utilities.RealmHelper;

import com.evdarix.mlks.AppResources.StringRes;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.events.AppEvent;
import com.evdarix.mlks.core.ui.widget.Widget;
import com.evdarix.mlks.core.ui.widget.WidgetCallback;
import com.evdarix.mlks.core.ui.widget.WidgetHolder;
import com.evdarix.mlks.ui.base.BaseFragment;
import com.evdarix.mlks.ui.kiosk.catalog.views.CategoryView;
import com.evdarix.mlks.ui.kiosk.catalog.views.CategoryView.CategoryViewHolder;
import com.evdarix.mlks.actions.UiHelper;
import com.evdarix.mlks.widgets.WidgetFactory;

import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.lang.reflect.InvocationTargetException;

public final class CategoryListFragment
        extends BaseFragment
        implements Operation.Listener {

    //---------------------------------------------------------------------------
    // Variables
    //---------------------------------------------------------------------------

    private static final String
            TAG = CategoryListFragment.class.getSimpleName();
    /**
     * Fixed view types for the header row and for category rows; widget rows use their class's
     * hashCode as the view type instead.
     */
    private final int
            TYPE_HEADER = 0;
    private final int
            TYPE_CATEGORY = 1;
    /**
     * Maps a slot key to a widget factory; a factory with key k is shown at adapter position k +
     * 1. Only factories whose class could be built through a Context constructor are kept.
     */
    private final SparseArray<WidgetFactory<? extends View>>
            widgetFactories;
    private final SparseArray<WidgetFactory<? extends View>>
            secondaryWidgetFactories;
    /**
     * Every CategoryView the adapter has created, so a column count change reaches each of them;
     * cleared in onDestroyView.
     */
    private final ObjectCollection<CategoryView>
            categoryViews;
    /**
     * One header view shared by the position-0 row; null when it is hidden for a signed-in member,
     * which leaves that row empty.
     */
    private View
            headerView;
    /**
     * columnCount starts at 2 and is only ever set to values above 2; scrollPosition carries the
     * first visible row across view recreation; pendingWidgets counts widget loads not yet
     * reported.
     */
    private int
            columnCount = 2,
            scrollPosition = 0,
            pendingWidgets;
    /**
     * Null whenever no view exists; each use outside onCreateView checks it.
     */
    private RecyclerView
            recyclerView;
    /**
     * Queried in onCreate and handed to the adapter as its data.
     */
    private RealmResults<KCCategory>
            categories;

    //region Lifecycle
    //---------------------------------------------------------------------------
    // Fragment [Lifecycle]
    //---------------------------------------------------------------------------

    public CategoryListFragment() {

        super();

        // Created in the constructor so they exist before onCreate calls loadWidgets.
        widgetFactories = new SparseArray<>();
        secondaryWidgetFactories = new SparseArray<>();
        categoryViews = new ObjectCollection<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //region Register to operation notifications
        //----------------------------------------

        //<editor-fold desc="[Register to operation notifications]">

        if(activity != null) {
            // Paired with removeOperationListener in onDestroy, so operation callbacks arrive for
            // the whole fragment lifetime, including while no view exists; onOperationFinished
            // therefore checks recyclerView.
            activity.getSession().addOperationListener(this);
        }

        //</editor-fold>

        //endregion

        //region Widgets preparing
        //----------------------------------------

        //<editor-fold desc="[Widgets preparing]">

        loadWidgets();

        //</editor-fold>

        //endregion

        //region RealmResults
        //----------------------------------------

        //<editor-fold desc="[RealmResults]">

        categories = RealmHelper.getRealm()
                .where(KCCategory.class)
                .findAllSorted("position");

        //</editor-fold>

        //endregion
    }

    @Override
    public void onResume() {

        super.onResume();

        // Paired with unlockScreen in onPause().
        activity.lockScreen();
    }

    @Override
    public void onPause() {

        super.onPause();

        activity.unlockScreen();
    }

    /**
     * Rebuilds widgetFactories from the app configuration. Each factory's widget class is
     * instantiated once through its Context constructor and cast to Widget, and only when that
     * succeeds is the factory stored under its original key, so a class that cannot be built gets
     * no row in the list.
     */
    private void loadWidgets() {

        //region Preconditions
        //----------------------------------------

        //<editor-fold desc="[Preconditions]">

        widgetFactories.clear();
        secondaryWidgetFactories.clear();
        // Both maps are emptied before this check, so without an activity the list has no widget
        // rows.
        if(activity == null) {
            return;
        }

        //</editor-fold>

        //endregion

        //region Master widgets preparing
        //----------------------------------------

        //<editor-fold desc="[Master widgets preparing]">

        SparseArray<WidgetFactory<? extends View>> factories =
                activity.getAppConfig().getWidgetFactories(getContext());

        for(int i = 0; i < factories.size(); i++) {
            try {
                // Counted before construction so each failure branch can undo it; three factories
                // with one failing leave pendingWidgets at 2 until the two callbacks fire.
                pendingWidgets++;
                // This instance only checks the class and carries the counting callback; it is not
                // stored, and onCreateViewHolder builds a separate widget for display.
                Widget widget = (Widget)
                        factories.valueAt(i)
                                .getWidgetClass()
                                .getConstructor(Context.class)
                                .newInstance(activity);
                widget.setCallback(new WidgetCallback() {
                    @Override
                    public void onWidgetLoadSuccess() {

                        pendingWidgets--;
                    }

                    @Override
                    public void onWidgetLoadError() {

                        pendingWidgets--;
                    }
                });
                // Reached only when construction did not throw; the configured key is kept, so the
                // row's position is unchanged.
                widgetFactories.put(factories.keyAt(i), factories.valueAt(i));
            } catch(IllegalAccessException e) {

                // Each reflective failure logs, undoes this factory's increment and skips the
                // factory.
                Logger.error(TAG, e.getMessage());
                pendingWidgets--;
            } catch(java.lang.InstantiationException e) {

                Logger.error(TAG, e.getMessage());
                pendingWidgets--;
            } catch(NoSuchMethodException e) {

                Logger.error(TAG, e.getMessage());
                pendingWidgets--;
            } catch(InvocationTargetException e) {

                Logger.error(TAG, e.getMessage());
                pendingWidgets--;
            }
        }

        //</editor-fold>

        //endregion
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = null;

        //region Preconditions
        //----------------------------------------

        //<editor-fold desc="[Preconditions]">

        if(activity == null) {
            return result;
        }

        //</editor-fold>

        //endregion

        //region Local variables preparing
        //----------------------------------------

        //<editor-fold desc="[Local variables preparing]">

        AppSettings settings = activity.getAppConfig();
        // The header is built before the adapter, so position 0 has a view on its first bind.
        refreshHeader();

        //</editor-fold>

        //endregion

        //region RecyclerView
        //----------------------------------------

        //<editor-fold desc="[RecyclerView]">

        recyclerView = new RecyclerView(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {

                super.onMeasure(widthSpec, heightSpec);

                if(recyclerView != null) {
                    // Column count is the measured width divided by the configured column width;
                    // 1200 px over 300 px gives 4, and a result of 2 or less is ignored.
                    int columnCount = (int) Math.floor(recyclerView.getMeasuredWidth() / settings.getCategoryColumnWidth(activity));
                    if((columnCount != CategoryListFragment.this.columnCount) &&
                            (columnCount > 2)) {
                        CategoryListFragment.this.columnCount = columnCount;
                        // Only views created so far receive the new count as their initial
                        // prefetch count; views created later get it on the next change.
                        for(CategoryView view : categoryViews) {
                            view.setInitialItemPrefetchItemCount(columnCount);
                        }
                    }
                }
            }
        };
        recyclerView.setBackgroundColor(settings.getBackgroundColor());
        result = recyclerView;
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Applies the position saved in onDestroyView() when the view is recreated.
        recyclerView.getLayoutManager().scrollToPosition(scrollPosition);
        // autoUpdate true makes the adapter listen to categories itself, so Realm changes refresh
        // the list without waiting for onOperationFinished.
        recyclerView.setAdapter(
                new RealmRecyclerViewAdapter<KCCategory, RecyclerView.ViewHolder>(categories, true) {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                        RecyclerView.ViewHolder holder = null;

                        // Header and category types are fixed; any other value is a widget class
                        // hashCode coming from getItemViewType.
                        switch(viewType) {
                            case TYPE_HEADER:
                                LinearLayout header = new LinearLayout(activity);
                                header.setOrientation(LinearLayout.VERTICAL);
                                header.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                ));
                                holder = new HeaderHolder(header);
                                break;
                            case TYPE_CATEGORY:
                                CategoryView categoryView = new CategoryView(activity);
                                categoryView.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        settings.getCategoryRowHeight(activity)
                                ));
                                // Recorded so onMeasure can push column changes to it.
                                categoryViews.add(categoryView);
                                holder = new CategoryViewHolder(categoryView);
                                break;
                            default:
                                WidgetFactory<? extends View> factory;
                                // Finds the stored factory whose class hashCode equals viewType
                                // and builds its widget reflectively. The break leaves the search
                                // after the first success; a failed construction logs and goes on
                                // to any other factory with the same class.
                                for(int i = 0; i < widgetFactories.size(); i++) {
                                    if(widgetFactories.valueAt(i).getWidgetClass().hashCode() == viewType) {
                                        factory = widgetFactories.valueAt(i);
                                        try {
                                            View widget = factory
                                                    .getWidgetClass()
                                                    .getConstructor(Context.class)
                                                    .newInstance(activity);
                                            widget.setLayoutParams(new ViewGroup.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                            ));
                                            holder = new WidgetHolder(widget);
                                            break;
                                        } catch(IllegalAccessException e) {

                                            Logger.error(TAG, e.getMessage());
                                        } catch(java.lang.InstantiationException e) {

                                            Logger.error(TAG, e.getMessage());
                                        } catch(NoSuchMethodException e) {

                                            Logger.error(TAG, e.getMessage());
                                        } catch(InvocationTargetException e) {

                                            Logger.error(TAG, e.getMessage());
                                        }
                                    }
                                }
                                // An empty View holder is used when no factory could build the
                                // widget, so null is never returned to the RecyclerView.
                                if(holder == null) {
                                    holder = new RecyclerView.ViewHolder(new View(activity)) {
                                        @Override
                                        public String toString() {
                                            return super.toString();
                                        }
                                    };
                                }
                        }

                        return holder;
                    }

                    // Binds by holder class rather than by position: header, category or widget.
                    @SuppressWarnings("All")
                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                        //region Header
                        //----------------------------------------

                        //<editor-fold desc="[Header]">

                        if(holder instanceof HeaderHolder) {
                            if(headerView != null) {
                                // The header height is read from settings on every bind.
                                headerView.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        settings.getHeaderHeight(activity)
                                ));
                                // A View can have only one parent, so the shared header is
                                // detached from whichever row container held it before; adding it
                                // while still attached would throw.
                                if(headerView.getParent() != null) {
                                    ((ViewGroup) headerView.getParent()).removeView(headerView);
                                }
                                ((HeaderHolder) holder).getContainer().addView(headerView);
                            }
                        }

                        //</editor-fold>

                        //endregion

                        //region Category
                        //----------------------------------------

                        //<editor-fold desc="[Category]">

                        else if(holder instanceof CategoryViewHolder) {
                            if(categories != null) {
                                // Maps an adapter position to a category index by removing the
                                // header and each widget row above it; with one widget at key 2
                                // (position 3), position 4 gives 4 - 1 - 1 = 2 and position 2
                                // gives 2 - 1 - 0 = 1.
                                int index = position - 1 - countWidgetsBefore(position);
                                // An index past the end leaves the row without a category.
                                if(categories.size() > index) {
                                    // The background colour is chosen by adapter position, not by
                                    // category index.
                                    KCCategory category = categories.get(index);
                                    ((CategoryViewHolder) holder).getCategoryView().setCategory(category);
                                    ((CategoryViewHolder) holder).getCategoryView().setBackgroundColor(settings.getCategoryBackgroundColor(position));
                                }
                            }
                        }

                        //</editor-fold>

                        //endregion

                        //region Widget
                        //----------------------------------------

                        //<editor-fold desc="[Widget]">

                        else if(holder instanceof WidgetHolder) {
                            // A widget is loaded on its first bind and again after onViewRecycled
                            // has unloaded it.
                            if((((WidgetHolder) holder).getWidget() instanceof Widget) &&
                                    !((Widget) ((WidgetHolder) holder).getWidget()).isLoaded()) {
                                ((Widget) ((WidgetHolder) holder).getWidget()).load(null);
                            }
                        }

                        //</editor-fold>

                        //endregion
                    }

                    @Override
                    public int getItemCount() {

                        // One row per category, one header and one per stored widget factory; 5
                        // categories and 2 widgets give 8 rows.
                        return super.getItemCount() + 1 + widgetFactories.size();
                    }

                    @Override
                    public int getItemViewType(int position) {

                        int viewType = TYPE_CATEGORY;

                        //region Header
                        //----------------------------------------

                        //<editor-fold desc="[Header]">

                        if(position == 0) {
                            viewType = TYPE_HEADER;
                        }

                        //</editor-fold>

                        //endregion

                        //region Widgets
                        //----------------------------------------

                        //<editor-fold desc="[Widgets]">

                        else {
                            for(int i = 0; i < widgetFactories.size(); i++) {
                                // A factory with key k occupies position k + 1, after the header;
                                // positions that match no key are categories.
                                if(widgetFactories.keyAt(i) + 1 == position) {
                                    // The class hashCode becomes the view type, which
                                    // onCreateViewHolder matches against the stored factories.
                                    viewType = widgetFactories.valueAt(i).getWidgetClass().hashCode();
                                    break;
                                }
                            }
                        }

                        //</editor-fold>

                        //endregion

                        return viewType;
                    }

                    // Counts widget rows strictly above position, i.e. keys below position - 1;
                    // key 2 sits at position 3, so it counts for position 4 but not for position
                    // 3.
                    private int countWidgetsBefore(int position) {

                        int result = 0;

                        for(int i = 0; i < widgetFactories.size(); i++) {
                            if(widgetFactories.keyAt(i) < position - 1) {
                                result++;
                            }
                        }

                        return result;
                    }

                    @SuppressWarnings("All")
                    @Override
                    public void onViewRecycled(RecyclerView.ViewHolder holder) {

                        super.onViewRecycled(holder);

                        // Returning a row to the pool undoes its binding: the header row releases
                        // the shared header so another row can take it, category views are reset,
                        // and widgets are unloaded so the next bind loads them again.
                        if(holder instanceof HeaderHolder) {
                            ((HeaderHolder) holder).getContainer().removeAllViews();
                        } else if(holder instanceof CategoryViewHolder) {
                            ((CategoryViewHolder) holder).getCategoryView().reset();
                        } else if((holder instanceof WidgetHolder) &&
                                (((WidgetHolder) holder).getWidget() instanceof Widget)) {
                            ((Widget) ((WidgetHolder) holder).getWidget()).unload();
                        }
                    }
                }
        );

        //</editor-fold>

        //endregion

        return result;
    }

    @Override
    public void onStart() {

        // Each start sends a KIOSK_PRESENT_CATALOG event on the activity's action subject before
        // any scrolling.
        super.onStart();

        //region Activity
        //----------------------------------------

        //<editor-fold desc="[Activity]">

        if(activity != null) {

            //region App event
            //----------------------------------------

            //<editor-fold desc="[App event]">

            activity.getActionSubject().onNext(new AppEvent(
                    AppEvent.EventType.KIOSK_PRESENT_CATALOG,
                    null
            ));

            //</editor-fold>

            //endregion

            AppSettings settings = activity.getAppConfig();
            // Scrolling to the top needs the setting, UiHelper's consent and a live list.
            if(settings.isScrollToTopEnabled() &&
                    UiHelper.canScrollToTop(activity)) {
                if(recyclerView != null) {
                    UiHelper.scrollToTop(
                            recyclerView,
                            settings
                    );
                }
            }
        }

        //</editor-fold>

        //endregion
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        //region RecyclerView
        //----------------------------------------

        //<editor-fold desc="[RecyclerView]">

        if(recyclerView != null) {
            // The position is kept for the next onCreateView. recyclerView is cleared so
            // onMeasure, onStart() and the operation callbacks skip the dropped view.
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            recyclerView = null;
        }
        // The category views of the dropped list are no longer told column changes.
        categoryViews.clear();

        //</editor-fold>

        //endregion
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        //region Unregister from operation notifications
        //----------------------------------------

        //<editor-fold desc="[Unregister from operation notifications]">

        if(activity != null) {
            // Matches the registration in onCreate; both happen only when a host activity is
            // present.
            activity.getSession().removeOperationListener(this);
        }

        //</editor-fold>

        //endregion
    }

    //---------------------------------------------------------------------------
    //endregion

    //region Private methods
    //---------------------------------------------------------------------------
    // [Private methods]
    //---------------------------------------------------------------------------

    private void refreshHeader() {

        // Only the headerView field changes here; the list shows the new header once its
        // position-0 row is bound again.
        if(activity != null) {
            AppSettings settings = activity.getAppConfig();
            // The header is rebuilt unless it is hidden for members and a member is signed in;
            // then there is none.
            if(!settings.isHeaderHiddenForMembers() ||
                    (KCMember.getMainAuthenticatedMember() == null)) {
                headerView = settings.createHeaderView(activity);
            } else {
                headerView = null;
            }
        }
    }

    //---------------------------------------------------------------------------
    //endregion

    //region BaseFragment methods
    //---------------------------------------------------------------------------
    // BaseFragment [Title]
    //---------------------------------------------------------------------------

    @Override
    public String getTitle(Context context) {
        // The title does not depend on which categories are shown.
        return context.getString(StringRes.ks_kiosk_title);
    }

    //---------------------------------------------------------------------------
    //endregion

    //region Operation callbacks
    //---------------------------------------------------------------------------
    // Operation callbacks
    //---------------------------------------------------------------------------

    @Override
    public void onOperationStarted(Operation operation) {

        //DO NOTHING
    }

    @Override
    public void onOperationProgress(Operation operation) {

        //DO NOTHING
    }

    @Override
    public void onOperationFinished(Operation operation) {

        // Any finished session operation rebuilds the header by the member rule, and
        // notifyDataSetChanged rebinds every row, which places the new header at position 0;
        // without a view only the header field changes.
        refreshHeader();

        if(recyclerView != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    //---------------------------------------------------------------------------
    //endregion

    //region Inner classes
    //---------------------------------------------------------------------------
    // [Inner classes]
    //---------------------------------------------------------------------------

    private static final class HeaderHolder extends RecyclerView.ViewHolder {

        //region Variables
        //----------------------------------------

        //<editor-fold desc="[Variables]">

        private final LinearLayout
                container;

        //</editor-fold>

        //endregion

        //region Constructor
        //----------------------------------------

        //<editor-fold desc="[Constructor]">

        HeaderHolder(LinearLayout container) {

            // Holds the vertical LinearLayout that receives the shared header view on bind and is
            // emptied on recycle.
            super(container);

            this.container = container;
        }

        //</editor-fold>

        //endregion

        //region Getter / Setter
        //----------------------------------------

        //<editor-fold desc="[Getter / Setter]">

        LinearLayout getContainer() {
            return container;
        }

        //</editor-fold>

        //endregion
    }

    //---------------------------------------------------------------------------
    //endregion
}
