/*
 * Shows one library tab as a grid of issue cards backed by a live Realm query: in local mode,
 * library issues that are not previews; otherwise issues the user has a right to that are not
 * free, in both cases newest date first. onCreate picks the mode from the "POSITION_KEY" argument
 * and builds the query, and onCreateView wraps the grid and an empty-text view around it. The
 * change listener registered between onStart and onStop keeps the empty state and selection in
 * step. Only local mode offers a toolbar delete icon and long-press multi-selection, which open an
 * action mode whose delete item publishes a LIBRARY_DELETE_ISSUE event and removes the content of
 * each selected issue.
 */
package com.evdarix.mlks.library;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.lib.mlkc.utilities.collections.MapHelper;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashSet;
import java.util.Set;

import com.evdarix.mlks.AppResources;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.core.events.AppEvent;
import com.evdarix.mlks.core.selection.SelectionManager;
import com.evdarix.mlks.core.ui.issue.IssueCardView;
import com.evdarix.mlks.core.ui.selection.SelectableIssueView;
import com.evdarix.mlks.ui.base.BaseFragment;

/**
 * Library issues fragment for local and remote issues.
 */
public final class LibraryIssuesFragment extends BaseFragment implements RealmChangeListener<RealmResults<KCIssue>> {
    // ==========================================================================
    // Variables
    // ==========================================================================
    private boolean showLocal = false; // local issues or remote issues ?
    /**
     * Set once in onCreate and never replaced; the adapter, the empty-state check and the delete
     * action all read from it, so a grid position is an index into these sorted results.
     */
    private RealmResults<KCIssue> issues;
    // ==========================================================================
    // Views
    // ==========================================================================
    private RecyclerView recyclerView;
    private TextView emptyView;

    // ==========================================================================
    // Recycler View Management
    // ==========================================================================
    private int scrollPosition = 0;
    /**
     * Last width the span count was computed for, set back to -1 in onCreateView because no
     * measured width equals -1, which forces a recount on the next measure; scrollPosition above
     * holds the first visible item saved in onDestroyView, restored when the count is recomputed.
     */
    private int gridWidth = -1;

    // ==========================================================================
    // Selection Management
    // ==========================================================================
    private SelectionManager selection;
    /**
     * Non-null only while a delete action mode is running; onStop finishes it and
     * onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    /**
     * These two items belong to the current action mode and are kept so clicks can be matched by
     * item id and the delete title can be updated with the selection count.
     */
    private MenuItem selectAllItem;
    private MenuItem deleteItem;

    // ==========================================================================
    // New Instance
    // ==========================================================================

    public static LibraryIssuesFragment newInstance(int position) {
        LibraryIssuesFragment libraryFragment = new LibraryIssuesFragment();

        Bundle bundle = new Bundle();
        // The page index doubles as the filter: onCreate treats 0 as local issues and any other
        // value as remote ones.
        bundle.putInt("POSITION_KEY", position);

        libraryFragment.setArguments(bundle);

        return libraryFragment;
    }

    // ==========================================================================
    // Fragment Lifecycle
    // ==========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // What issues ?
        if (getArguments() != null) {
            // A missing key defaults to 0, which means local; with no arguments at all showLocal
            // keeps its false default and the remote query is used.
            int filterType = getArguments().getInt("POSITION_KEY", 0);
            showLocal = (filterType == 0);
        }

        // Setup queries and listeners
        Realm realm = RealmHelper.getRealm();

        // Only local mode asks for an options menu, so the toolbar delete icon and its action mode
        // exist only on that tab.
        if (showLocal) {
            // LOCAL
            setHasOptionsMenu(true);

            // findAll results are live, so later Realm writes change this list in place and, while
            // the listener is registered, call onChange.
            issues = realm.where(KCIssue.class)
                    .equalTo("inLibrary", true)
                    .equalTo("isPreview", false)
                    .findAll()
                    .sort("date", Sort.DESCENDING);
        } else {
            // REMOTE
            issues = realm.where(KCIssue.class)
                    .equalTo("hasRight", true)
                    .equalTo("isFree", false)
                    .findAll()
                    .sort("date", Sort.DESCENDING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Without a host activity nothing can be built, so the fragment returns no view.
        if (activity == null) {
            return null;
        }

        gridWidth = -1; // force the grid to be recomputed on next measure

        FrameLayout root = new FrameLayout(activity);
        root.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Empty view
        emptyView = new TextView(activity);
        emptyView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(AppResources.StringRes.ks_library_empty_text);
        root.addView(emptyView);

        // Grid layout manager
        final GridLayoutManager layoutManager = new GridLayoutManager(activity, 1);

        // recycler view
        recyclerView = new RecyclerView(activity) {
            // Recomputes columns only when the offered width changes: the span count is the width
            // divided by the configured cell width, rounded down and never below 1. For example, a
            // width of 1080 with 320-wide cells gives 3.375, so 3 columns; a width of 200 gives 0,
            // raised to 1. After a recount the grid jumps back to the saved scroll position.
            @Override
            public void onMeasure(int widthSpec, int heightSpec) {
                int measuredWidth = MeasureSpec.getSize(widthSpec);

                // measureWidth has changed ?
                if (measuredWidth != gridWidth) {
                    gridWidth = measuredWidth;
                    int newSpanCount = (int) Math.floor(gridWidth * 1.0f / activity.getAppConfig().getIssueCellWidth(activity));

                    layoutManager.setSpanCount(newSpanCount < 1 ? 1 : newSpanCount);
                    layoutManager.scrollToPosition(scrollPosition);
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is given automatic updates, so it refreshes the cells itself when the live
        // results change; onChange here only deals with selection and the empty view.
        recyclerView.setAdapter(
                new RealmRecyclerViewAdapter<KCIssue, IssueCardView.IssueViewHolder>(issues, true) {

                    @Override
                    public IssueCardView.IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                        // Every cell uses the configured cell height and fills its column's width,
                        // which the grid sets from the span count.
                        final IssueCardView issueCardView = new IssueCardView(activity);
                        issueCardView.setLayoutParams(
                                new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        activity.getAppConfig().getIssueCellHeight(activity)
                                )
                        );

                        // Local cells are wrapped in a SelectableIssueView tied to the selection
                        // manager; selection is assigned later in this method, but holders are
                        // created only when the grid lays out, after onCreateView has returned.
                        IssueCardView.IssueViewHolder holder;
                        // For local issues, we're using Selectable ViewHolder
                        if (showLocal) {
                            // Root's view
                            SelectableIssueView selectableIssueView =
                                    new SelectableIssueView<>(activity, issueCardView, selection);

                            // LongClickListener :
                            // Enter in multiple selection mode and select current item
                            selectableIssueView.setOnLongClickListener(
                                    new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View view) {
                                            // Opens the delete action mode and then toggles the
                                            // pressed card, so it becomes the first selected item.
                                            actionMode = getActivity().startActionMode(
                                                    new DeleteActionModeCallback()
                                            );

                                            ((SelectableIssueView) view).toggleSelection();

                                            return true;
                                        }
                                    }
                            );

                            // OnClick : select or deselect current item or open issue
                            selectableIssueView.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // While selection is enabled a tap only toggles the
                                            // card; otherwise it downloads the issue the card
                                            // shows, skipped when the card has no issue bound.
                                            if (((SelectableIssueView) v).isSelectionEnabled()) {
                                                ((SelectableIssueView) v).toggleSelection();
                                            } else {
                                                KCIssue issue = ((IssueCardView) ((SelectableIssueView) v).getContentView()).getIssue();
                                                if (issue != null) {
                                                    IssueActions.downloadIssue(activity,issue);
                                                }
                                            }
                                        }
                                    }
                            );

                            holder = new IssueCardView.IssueViewHolder(selectableIssueView);
                        } else {
                            // Ok, for remote issues, we deactivate Selectable Issue View
                            issueCardView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Read at click time, since a recycled card is rebound to
                                    // other issues.
                                    KCIssue issue = issueCardView.getIssue();
                                    if (issue != null) {
                                        IssueActions.downloadIssue(activity,issue);
                                    }
                                }
                            });

                            holder = new IssueCardView.IssueViewHolder(issueCardView);
                        }

                        return holder;
                    }

                    @Override
                    public void onBindViewHolder(IssueCardView.IssueViewHolder holder, int position) {
                        // Local cells record their adapter position, so selection works in
                        // positions, which the delete action later uses as indexes into issues.
                        if (showLocal) {
                            holder.getSelectableView().setItemPosition(position);
                        }

                        // Binding is skipped when the results are no longer valid, leaving the
                        // card in its reset state.
                        if (issues != null && issues.isValid()) {
                            holder.getCardView().setIssue(issues.get(position));
                        }
                    }

                    @Override
                    public void onViewRecycled(IssueCardView.IssueViewHolder holder) {
                        super.onViewRecycled(holder);

                        // Resets the card when it leaves the screen, before it is bound to another
                        // position.
                        holder.getCardView().reset();
                    }
                }
        );

        // Selection manager
        if (showLocal) {
            // Created only for local mode; on the remote tab selection stays null, and every
            // selection step guarded by a null check does nothing.
            selection = new SelectionManager(recyclerView);
            selection.setSelectionListener(new SelectionManager.SelectionListener() {
                @Override
                public void onSelectionChanged(SelectionManager selectionManager) {
                    if (deleteItem != null) {
                        // Keeps the delete item's title showing the current count, using the same
                        // format string that onCreateActionMode fills with 0.
                        deleteItem.setTitle(String.format(
                                LibraryIssuesFragment.this.getString(AppResources.StringRes.ks_library_delete_button_delete_with_count),
                                        selectionManager.getSelectedCount()));
                    }
                }
            });
        }

        root.addView(recyclerView);

        // Check empty state
        updateEmptyState();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (issues != null) {
            // Paired with the removal in onStop(), so changes only refresh the empty state and
            // clear the selection between those two calls.
            issues.addChangeListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (issues != null) {
            issues.removeChangeListener(this);
        }

        // Ends any running action mode when the fragment stops, which also switches selection off
        // through onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Saved so the next onCreateView's first measure can scroll back to it;
            // findFirstVisibleItemPosition gives -1 when no item is visible.
            scrollPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
    }

    // ==========================================================================
    // RealmChangeListener<RealmResults<KCIssue>>
    // ==========================================================================
    @Override
    public void onChange(RealmResults<KCIssue> element) {
        // Selected positions may now hold other issues, so the selection starts again.
        if (selection != null) {
            selection.clearSelection();
        }
        updateEmptyState();
    }

    /**
     * Shows the grid only for valid, non-empty results and the empty text in every other case; it
     * returns early when onCreateView built no views.
     */
    private void updateEmptyState() {
        if ((recyclerView == null) || (emptyView == null)) {
            return;
        }

        if ((issues != null) && issues.isValid() && (issues.size() > 0)) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // ==========================================================================
    // Options menu
    // ==========================================================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Delete icon in toolbar
        Drawable deleteDrawable = ContextCompat.getDrawable(getContext(), AppResources.DrawableRes.ic_delete_black);
        // The tint needs the activity's settings; without an activity the icon keeps its own
        // colour.
        if (activity != null) {
            deleteDrawable.setColorFilter(activity.getAppConfig().getAccentColor(), PorterDuff.Mode.SRC_IN);
        }

        // The item has an empty title and the default id, so only its icon identifies it.
        MenuItem deleteMenuItem = menu.add("");
        deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        deleteMenuItem.setIcon(deleteDrawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item reaching this fragment opens the delete action mode and is reported as
        // handled.
        actionMode = getActivity()
                .startActionMode(new DeleteActionModeCallback());

        return true;
    }

    // ==========================================================================
    // DeleteActionModeCallback
    // ==========================================================================
    private class DeleteActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Item ids are 0 for delete, 1 for select all and 2 for deselect all;
            // onActionItemClicked matches the first two by id and clears the selection for
            // anything else, including id 2.
            deleteItem = menu.add(
                    0,
                    0,
                    0,
                    String.format(
                            LibraryIssuesFragment.this.getString(AppResources.StringRes.ks_library_delete_button_delete_with_count),
                            0)
            );

            selectAllItem = menu.add(
                    0,
                    1,
                    0,
                    AppResources.StringRes.ks_library_delete_button_select_all
            );

            menu.add(
                    0,
                    2,
                    0,
                    AppResources.StringRes.ks_library_delete_button_deselect_all
            );

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Enable selection mode
            if (selection != null) {
                // Selection is enabled when the mode is prepared; returning false tells the
                // framework the menu was not changed.
                selection.setSelectionEnabled(true);
            }

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (selection != null) {
                if ((issues != null)
                        && issues.isValid()
                        && (deleteItem != null)
                        && (item.getItemId() == deleteItem.getItemId())) {
                    // Object ids are gathered before any removal, so later steps do not rely on
                    // positions in the live results, whose contents can change; the set also drops
                    // duplicates.
                    Set<String> objectIds = new HashSet<>();
                    KCIssue issue;

                    for (Integer i : selection.getSelectedPositions()) {
                        // Positions past the current size are skipped, for example a selected
                        // position 5 when only 4 issues remain.
                        if (issues.size() > i) {
                            issue = issues.get(i);
                            objectIds.add(issue.getObjectId());
                        }
                    }

                    // iterate on object ids of items to delete
                    for (String objectId : objectIds) {
                        // load issue with Id and send event
                        if (activity != null) {
                            // Each issue is looked up again by object id; findFirst returns null
                            // when no issue matches.
                            issue = RealmHelper.getRealm().where(KCIssue.class)
                                    .equalTo("objectId", objectId)
                                    .findFirst();
                            // For each issue the delete event is published before its content is
                            // removed.
                            activity.getActionSubject().onNext(
                                    new AppEvent(
                                            AppEvent.EventType.LIBRARY_DELETE_ISSUE,
                                            MapHelper.create("issue", issue)
                                    )
                            );

                            IssueActions.removeIssueContent(activity.getSession(),issue);
                        }
                    }

                    // exit selection mode
                    selection.clearSelection();
                } else if ((selectAllItem != null)
                        && (item.getItemId() == selectAllItem.getItemId())) {
                            // Select all
                            selection.selectAll();
                } else {
                    // cancel / deselect all
                    selection.clearSelection();
                }
            }

            // The mode is not finished here, so it stays open after delete or select all, until it
            // is closed by the user or by onStop.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, so selection is switched off and emptied each time.
            if (selection != null) {
                selection.setSelectionEnabled(false);
                selection.clearSelection();
            }

            // Cleared so onStop() does not finish a mode that has already ended.
            actionMode = null;
        }
    }
}
