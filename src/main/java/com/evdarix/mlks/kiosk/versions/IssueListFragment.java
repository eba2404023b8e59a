/*
 * Shows the issues of one catalog version as a grid, with a version cell in the first position and
 * configured custom views placed at fixed adapter positions among the issue cells. onCreate
 * resolves the current version from the title id, and onStart either polls the server through
 * fetchIssues on a timer or reads the stored issues once through refreshIssues. refreshIssues
 * swaps the Realm results on the main thread and feeds them to the adapter, while the change
 * listener and updateEmptyView decide whether the empty message shows. Picking another version,
 * from the version cell or from the picker dialog behind the empty message, saves it and then
 * fetches or reloads its issues.
 */
package com.evdarix.mlks.kiosk.versions;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evdarix.foundation.log.Logger;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.network.requests.FetchIssuesRequest;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.data.versions.VersionHelper;
import com.evdarix.mlks.core.events.AppEvent;
import com.evdarix.mlks.core.ui.cells.IssueCellView;
import com.evdarix.mlks.core.ui.cells.VersionCellView;
import com.evdarix.mlks.core.ui.custom.CustomViewHolder;
import com.evdarix.mlks.core.ui.custom.CustomViewListener;
import com.evdarix.mlks.core.ui.custom.KioskCustomView;
import com.evdarix.mlks.core.ui.widgets.MessageTextView;
import com.evdarix.mlks.custom.CustomViewDescriptor;
import com.evdarix.mlks.ui.base.BaseFragment;
import com.evdarix.mlks.fragments.kiosk.issue.IssueDetailsFragment;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.actions.UiHelper;
import com.trello.rxlifecycle2.android.FragmentEvent;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.realm.RealmChangeListener;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class IssueListFragment extends BaseFragment implements RealmChangeListener<RealmResults<KCIssue>> {
    private static final String TAG = IssueListFragment.class.getSimpleName();
    /**
     * Static, so one flag gates taps on issue and version cells in every instance of this
     * fragment.
     */
    private static boolean clickBlocked = false;

    /**
     * Both type values are compile-time constants, which lets them serve as case labels in the
     * adapter's switch statements; custom views use their class hash code as the view type
     * instead.
     */
    private final int versionViewType = 0;
    private final int issueViewType = 1;
    private RealmResults<KCIssue> issues;
    private RecyclerView recyclerView;
    private RealmRecyclerViewAdapter<KCIssue, RecyclerView.ViewHolder> issueAdapter;
    /**
     * First visible position saved in onDestroyView and restored by the recycler's onMeasure when
     * the view is built again.
     */
    private int scrollPosition = 0;
    /**
     * Last measured size; -1 forces the first measure after onCreateView to compute the span
     * count.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    private KCVersion currentVersion;
    private String versionObjectId;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MessageTextView emptyView;

    /**
     * Keyed by the adapter position the custom view occupies, each value describing the view class
     * and its display mode.
     */
    private final SparseArray<CustomViewDescriptor<? extends View>> registeredViews = new SparseArray<>();
    private final SparseArray<CustomViewDescriptor<? extends View>> viewCache = new SparseArray<>();
    /**
     * Rises by one per custom view attempt in createRegisteredViews and falls back by one on each
     * caught reflection failure.
     */
    private int inflatedViewCount;

    /**
     * Tap handlers on both cell kinds read this flag before opening an issue.
     */
    public static void setClickBlocked(boolean b) {
        clickBlocked = b;
    }

    public static IssueListFragment newInstance(KCTitle title) {
        Bundle args = new Bundle();
        // The title is passed by object id under the same key that onCreate() reads and onSaveInstanceState() writes.
        args.putString("TITLE_OBJECT_ID_KEY", title.getObjectId());
        IssueListFragment fragment = new IssueListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Restores the current version from the saved state or from the arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String titleObjectId = null;
        if (savedInstanceState != null) {
            titleObjectId = savedInstanceState.getString("TITLE_OBJECT_ID_KEY");
        } else if (getArguments() != null) {
            titleObjectId = getArguments().getString("TITLE_OBJECT_ID_KEY", null);
        }

        if (titleObjectId != null) {
            // An unknown id, or no title stored for it, leaves currentVersion and versionObjectId
            // null.
            KCTitle title = RealmHelper.getRealm().where(KCTitle.class).equalTo("objectId", titleObjectId).findFirst();
            if (title != null) {
                KCVersion version = VersionHelper.getCurrentVersion(this.getContext(), title);
                if (version != null) {
                    saveCurrentVersion(version);
                }
            }
        }

        // Runs after the version is restored; with no activity attached the registry stays empty
        // and the list holds only version and issue cells.
        createRegisteredViews();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a host activity no view is built, and every later step that checks activity or
        // the view fields does nothing.
        if (this.activity == null) return null;

        final AppSettings settings = this.activity.getAppConfig();
        swipeRefreshLayout = new SwipeRefreshLayout(this.activity);
        // Pull-to-refresh is off; the spinner is only switched on and off by fetchIssues.
        swipeRefreshLayout.setEnabled(false);

        RelativeLayout relativeLayout = new RelativeLayout(this.activity);

        // Reset so the first onMeasure of the new recycler recomputes the span count and scrolls
        // back to scrollPosition.
        lastWidth = -1;
        lastHeight = -1;

        // Built on the current results, which may still be null here; refreshIssues later passes
        // new results through updateData.
        issueAdapter = new RealmRecyclerViewAdapter<KCIssue, RecyclerView.ViewHolder>(this.issues, true) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                int i = 0;
                RecyclerView.ViewHolder holder = null;
                // Registered views are checked first, because their view type is the hash code of
                // their class rather than one of the two fixed types.
                while (i < registeredViews.size()) {

                    //INFLATE THE CUSTOM VIEW
                    if (registeredViews.valueAt(i).getViewClass().hashCode() == viewType) {
                        try {
                            Class<? extends View> viewClass = registeredViews.valueAt(i).getViewClass();
                            Constructor<? extends View> constructor = viewClass.getConstructor(KioskActivity.class);
                            // Each custom view class must offer a public constructor taking the
                            // kiosk activity; a reflection failure is logged and falls through to
                            // the switch below, whose default case builds an issue cell.
                            View view = constructor.newInstance(activity);
                            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, settings.getIssueCellHeight(activity)));

                            return new CustomViewHolder(view);
                        } catch (IllegalAccessException e) {
                            Logger.error(TAG, e.getMessage());
                        } catch (java.lang.InstantiationException e) {
                            Logger.error(TAG, e.getMessage());
                        } catch (NoSuchMethodException e) {
                            Logger.error(TAG, e.getMessage());
                        } catch (InvocationTargetException e) {
                            Logger.error(TAG, e.getMessage());
                        }
                    }

                    ++i;
                }

                //INFLATE THE ISSUE or VERSION CELL
                switch (viewType) {
                    case versionViewType:
                        VersionCellView versionCellView = new VersionCellView(activity);
                        versionCellView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, settings.getVersionCellHeight(activity)));
                        // The version cell also shows an issue, the one bound at its position, and
                        // a tap opens it unless clicks are blocked.
                        versionCellView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                if ((!IssueListFragment.clickBlocked) && (versionCellView.getIssue() != null)) {
                                    openIssue(versionCellView.getIssue());
                                }
                            }
                        });
                        versionCellView.setOnSelectVersionListener(new VersionCellView.OnSelectVersionListener() {
                            @Override
                            public void onSelectVersion(KCVersion kioskVersion) {
                                // Choosing a version in the cell saves it and then fetches from
                                // the server or only reloads the stored issues, depending on the
                                // fetch setting.
                                saveCurrentVersion(kioskVersion);
                                if (settings.isIssueFetchEnabled()) {
                                    fetchIssues(true);
                                } else {
                                    refreshIssues();
                                }
                            }
                        });
                        holder = new VersionCellView.Holder(versionCellView);
                        break;
                    default:
                        IssueCellView cellView = new IssueCellView(activity);
                        cellView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, settings.getIssueCellHeight(activity)));
                        cellView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                if ((!clickBlocked) && (cellView.getIssue() != null)) {
                                    openIssue(cellView.getIssue());
                                }
                            }
                        });
                        holder = new IssueCellView.Holder(cellView);
                }

                return holder;

            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Issue index is the position minus the custom views keyed before it. With custom
                // views at positions 3 and 6, position 5 maps to issue 4 and position 7 to issue
                // 5; position 0 maps to issue 0, so the version cell shows the newest issue.
                int index = position - countViewsBefore(position);

                if (holder instanceof VersionCellView.Holder) {
                    // Binding is skipped when the results are missing, invalidated or shorter than
                    // the index, leaving the cell unset.
                    if ((issues != null) && (issues.isValid()) && (issues.size() > index)) {
                        ((VersionCellView.Holder)holder).getVersionCell().setIssue(issues.get(index));
                     }

                } else if (holder instanceof IssueCellView.Holder) {
                    if ((issues != null) && (issues.isValid()) && (issues.size() > index)) {
                        ((IssueCellView.Holder)holder).getIssueCell().setIssue(issues.get(index));
                     }
                }

                if (holder instanceof CustomViewHolder) {
                    if (((CustomViewHolder) holder).getCustomView() instanceof KioskCustomView) {
                        // A custom view is loaded when first bound, and again after onViewRecycled
                        // has released it, whenever isLoaded reports false.
                        if (!((KioskCustomView) ((CustomViewHolder) holder).getCustomView()).isLoaded()) {
                            ((KioskCustomView) ((CustomViewHolder) holder).getCustomView()).load(null);
                        }
                    }
                }



            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                super.onViewRecycled(holder);
                // Resetting clears the recycled cell before it is bound to another item.
                if (holder instanceof VersionCellView.Holder) {
                    ((VersionCellView.Holder)holder).getVersionCell().reset();
                } else if (holder instanceof IssueCellView.Holder) {
                    ((IssueCellView.Holder)holder).getIssueCell().reset();
                } else if (holder instanceof CustomViewHolder) {
                    if (((CustomViewHolder) holder).getCustomView() instanceof KioskCustomView) {
                        ((KioskCustomView) ((CustomViewHolder) holder).getCustomView()).release();
                    }
                }
            }

            @Override
            public int getItemCount() {
                // Every registered view adds one position on top of the issue count; with two
                // registered views and ten issues the list has twelve items.
                return registeredViews.size() + super.getItemCount();
            }

            @Override
            public int getItemViewType(int position) {
                int viewType = issueViewType;
                // Position 0 is always the version cell, even if a registered view is keyed at 0.
                // Other registered views get their own type, whatever their display mode;
                // everything else is an issue cell.
                if (position == 0) {
                    viewType = versionViewType;
                } else {
                    // A registered view keyed at this position overrides the issue type with its
                    // class hash code, which onCreateViewHolder matches again.
                    for (int i= 0; i < registeredViews.size(); i++) {
                        if (position == registeredViews.keyAt(i)) {
                            viewType = registeredViews.valueAt(i).getViewClass().hashCode();
                        }
                    }
                }
                return viewType;
            }

            // Counts registered views keyed strictly below the position, the offset
            // onBindViewHolder subtracts to reach the issue index.
            private int countViewsBefore(int position) {
                int count = 0;
                int i;
                for (i = 0; i < registeredViews.size(); ++i) {
                    if (registeredViews.keyAt(i) < position) {
                        ++count;
                    }
                }

                return count;
            }
        };

        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
        this.recyclerView = new RecyclerView(getContext()) {
            @Override
            public void onMeasure(int widthSpec, int heightSpec) {
                int i = MeasureSpec.getSize(widthSpec);
                int j = MeasureSpec.getSize(heightSpec);
                // The span count is only recomputed when the measured size changes, not on every
                // measure pass.
                if ((i != lastWidth) || (j != lastHeight)) {
                    lastWidth = i;
                    lastHeight = j;
                    // Columns are the width divided by the configured cell width, rounded down and
                    // at least one. A width of 1080 with a cell width of 300 gives 3.6, so three
                    // columns; a width of 200 gives zero and is raised to one.
                    i = (int)Math.floor(1.0F * lastWidth / settings.getIssueCellWidth(activity));
                    if (i < 1) {
                        i = 1;
                    }

                    layoutManager.setSpanCount(i);
                    // Scrolls back to the position saved in onDestroyView after the grid shape
                    // changes.
                    layoutManager.scrollToPosition(scrollPosition);
                }

                super.onMeasure(widthSpec, heightSpec);
            }
        };

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                int viewType = recyclerView.getAdapter().getItemViewType(position);
                int spanSize = 1;
                for (int k = 0; k < registeredViews.size(); ++k){
                    // Looks up the descriptor keyed at this very position; when its class hash
                    // matches the view type and its display mode is 0, the custom view fills the
                    // whole row.
                    CustomViewDescriptor<? extends View> descriptor = registeredViews.get(position);
                    if (descriptor != null) {
                        if (descriptor.getViewClass().hashCode() == viewType) {
                            switch (descriptor.getDisplayMode()) {
                                case 0:
                                    return layoutManager.getSpanCount();
                                default:break;
                            }
                        }
                    }
                }

                // Version cells get the value from layoutManager.getSpanCount(); issue cells take one span
                // each.
                switch (recyclerView.getAdapter().getItemViewType(position)) {
                    case versionViewType:
                        spanSize = layoutManager.getSpanCount();
                        break;
                    default:
                        spanSize = 1;
                }

                return spanSize;
            }
        });

        recyclerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(issueAdapter);

        relativeLayout.addView(recyclerView);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The down-arrow icon is tinted with the configured icon color and drawn at the end of the
        // empty message.
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_keyboard_arrow_down_black_24dp);
        DrawableCompat.setTint(drawable, settings.getIconTintColor());

        this.emptyView = new MessageTextView(activity);
        // updateEmptyView decides when the message is shown.
        this.emptyView.setVisibility(View.GONE);
        this.emptyView.setLayoutParams(layoutParams);
        this.emptyView.setText(R.string.ks_kiosk_version_no_issues_message);
        this.emptyView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        this.emptyView.setOnClickListener(new View.OnClickListener() {
            // Tapping the empty message opens the version picker so the user can switch to a
            // version that has issues.
            public void onClick(View v) {
                showVersionPicker();
            }
        });
        relativeLayout.addView(this.emptyView);

        swipeRefreshLayout.addView(relativeLayout);

        return swipeRefreshLayout;
    }

    /**
     * Reloads the stored issues of versionObjectId without contacting the server; both fetch
     * callbacks and the offline paths end here.
     */
    private void refreshIssues() {
        // With no activity the session handler is out of reach, so nothing is reloaded.
        if (this.activity == null) {
            return;
        }

        // Runs on the main thread, where the adapter reads the results.
        final Session session = this.activity.getSession();
        session.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (issues != null) {
                    issues.removeChangeListener(IssueListFragment.this);
                }
                // The new results are issues of versionObjectId that are in the catalog, newest
                // date first. The fragment is passed to removeChangeListener on the old results before they are
                // dropped and to addChangeListener on the new ones, so it is only registered with the results it
                // holds.
                issues = RealmHelper.getRealm().where(KCIssue.class).equalTo("parentVersion.objectId", versionObjectId).equalTo("inCatalog", true).findAll().sort("date", Sort.DESCENDING);
                if (issueAdapter != null) {
                    // updateData swaps the adapter's results, so the grid redraws from the new
                    // query.
                    issueAdapter.updateData(issues);
                }

                if (issues != null) {
                    issues.addChangeListener(IssueListFragment.this);
                }
                // The new results bring no change event: the empty message is set for them now.
                session.getMainHandler().post(new Runnable() {
                    public void run() {
                        updateEmptyView();
                    }
                });
            }
        });
    }

    @Override
    public void onChange(RealmResults<KCIssue> KCIssues) {
        // Any change to the observed results, such as issues written by a fetch, re-evaluates the
        // empty message.
        updateEmptyView();
    }

    private void updateEmptyView() {
        if ((this.emptyView != null) && (this.activity != null)) {
            // The message needs valid, empty results and a current version; otherwise it is
            // hidden.
            if (this.issues != null && this.issues.isValid() && this.issues.size() == 0 && this.currentVersion != null){
                long lastFetchTime = KCVersion.getLastFetchTime(this.activity.getSession(), this.currentVersion);
                // A last fetch time of zero keeps the message hidden even when the results are
                // empty.
                if (lastFetchTime != 0) {
                    this.emptyView.setVisibility(View.VISIBLE);
                    return;
                }
            }
            // Reached when any condition above fails, including empty results with a zero fetch
            // time.
            this.emptyView.setVisibility(View.GONE);
        }
    }

    private void showVersionPicker() {
        // Without a version and its parent title there is no title whose versions could be listed,
        // so no dialog opens.
        if ((currentVersion == null) || (currentVersion.getParentTitle() == null)) {
            return;
        }
        else {
            if (this.activity == null) {
                return;
            }
            else {
                final AppSettings settings = this.activity.getAppConfig();
                // The picker offers every catalog version of the current title, in the order the
                // query returns them, and the item index maps straight back into these results.
                final RealmResults<KCVersion> versions = RealmHelper.getRealm().where(KCVersion.class).equalTo("parentTitle.objectId", this.currentVersion.getParentTitle().getObjectId()).equalTo("inCatalog", true).findAll();
                List<CharSequence> list = new ArrayList<>();

                for (KCVersion version : versions) {
                    list.add(version.getName());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                AlertDialog alertDialog = builder.setTitle(this.activity.getString(R.string.ks_kiosk_version_picker_title)).setItems(list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen version is saved before fetching or reloading, because both
                        // paths read versionObjectId.
                        saveCurrentVersion(versions.get(which));
                        if (settings.isIssueFetchEnabled()) {
                            fetchIssues(true);
                        }
                        else {
                            refreshIssues();
                        }
                        HashMap<String, Object> parameters = new HashMap<>(1);
                        parameters.put("versionMid", versions.get(which).getMid());
                        // Publishes a version-presented event carrying the chosen version's mid on
                        // the activity's action subject.
                        activity.getActionSubject().onNext(new AppEvent(AppEvent.EventType.KIOSK_PRESENT_VERSION, parameters));
                    }
                }).setNegativeButton(this.activity.getString(R.string.ks_kiosk_version_picker_cancel), null).show();

                // The negative button is read after show(), when the dialog has created its
                // buttons, and recolored with the dialog button color.
                Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setTextColor(settings.getDialogButtonTextColor());
           }
        }
    }

    /**
     * Sets both the version object and its id, which refreshIssues and fetchIssues query by.
     */
    private void saveCurrentVersion(KCVersion version) {
        currentVersion = version;
        versionObjectId = version.getObjectId();
        if (version.getParentTitle() == null) {
            Logger.error(TAG, "Unable to store currentVersion in sharedPreferences because parentTitle is null.");
        } else {
            // The choice is stored in the default shared preferences under "version_" plus the
            // title mid, with the version mid as value, and only when the version has a parent
            // title.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("version_" + version.getParentTitle().getMid(), version.getMid()).apply();
        }
    }

    /**
     * Picks between opening the details screen and starting a download, based on ownership and
     * add-ins.
     */
    private void openIssue(KCIssue issue) {

        if (this.activity == null) return;

        final KCIssue.Status status = KCIssue.getStatus(issue);
        switch (status) {
            case OWNED:
                // An owned issue with add-ins goes to the details screen; an owned issue without
                // them is downloaded directly.
                if ( KCIssue.getAddIns(issue).size() > 0) {
                    this.activity.showFragment(IssueDetailsFragment.newInstance(issue));
                } else {
                    IssueActions.downloadIssue(this.activity, issue);
                }
                break;
            default:
                // A not-owned issue without add-ins is downloaded only when a release to open or
                // install is found for it; every other case opens the details screen.
                if ( KCIssue.getAddIns(issue).size() <= 0) {
                    if ( KCIssue.getIssueRealeaseToOpenOrInstall(this.activity.getSession(), issue, null) != null) {
                        IssueActions.downloadIssue(this.activity, issue);
                        break;
                    }
                }
                this.activity.showFragment(IssueDetailsFragment.newInstance(issue));
                break;
        }
    }

    // Fetches the issues periodically until the fragment stops, or only reads the stored ones
    @Override
    public void onStart() {
        super.onStart();

        if (this.activity == null) return;

        final AppSettings settings = this.activity.getAppConfig();
        if (settings.isIssueFetchEnabled()) {
            // The period is the fetch interval plus one second, so each tick comes after the
            // interval has passed since the last fetch and the elapsed check in fetchIssues lets it
            // through. An interval of 60000 ms gives a tick every 61000 ms, starting immediately.
            Flowable.interval(0L, settings.getIssueFetchInterval() + 1000L, TimeUnit.MILLISECONDS).onBackpressureDrop().compose(bindUntilEvent(FragmentEvent.STOP)).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    // The flag is true only while no results have been loaded, so the first tick
                    // also loads the stored issues and later ticks leave the list to the change
                    // listener.
                    fetchIssues(issues == null);
                }
            });
        } else {
            // With fetching disabled, the stored issues are shown once and nothing is polled.
            refreshIssues();
        }
    }

    /**
     * fetchCacheEmpty asks for a local reload whenever no server fetch is started, so the list
     * still fills from stored data.
     */
    private void fetchIssues(boolean fetchCacheEmpty) {

        if (this.activity == null) return;

        final AppSettings settings = this.activity.getAppConfig();

        // The network path runs when the app has no offline mode or the user has not switched it
        // on; otherwise the offline snackbar is shown instead.
        if ((!settings.hasOfflineMode()) || !UiHelper.isOfflineModeEnabled(this.activity)) {
            if (UiHelper.isOnline(this.activity)) {
                final Session session = this.activity.getSession();
                // The check and the request start on the session worker's looper, off the main
                // thread; refreshIssues posts its work back to the main handler.
                Flowable.just(new Object()).observeOn(AndroidSchedulers.from(session.getWorker().getLooper())).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        KCVersion currentVer = RealmHelper.getRealm().where(KCVersion.class).equalTo("objectId", versionObjectId).findFirst();

                        // Elapsed time is measured from the version's last recorded fetch to now,
                        // in milliseconds.
                        long elapsed = new Date().getTime() - KCVersion.getLastFetchTime(session, currentVer);
                        // A fetch already marked as running is treated as live only up to twice
                        // the interval. With an interval of 60000 ms, a running fetch started 90 s
                        // ago blocks a new one, while one started 130 s ago falls through to the
                        // interval check and is fetched again.
                        if ((KCVersion.getFetchingstate(session, currentVer).getValue() == KCVersion.FetchingState.FETCHING.getValue()) && (elapsed <= settings.getIssueFetchInterval() * 2L)) {
                            if (fetchCacheEmpty) {
                                refreshIssues();
                            }
                            Logger.info(TAG, "FetchIssueForVersion : " + currentVer.getName() + "(" + currentVer.getMid() + "). A current operation is already fetching issues");
                        }
                        else if (elapsed > settings.getIssueFetchInterval()) {
                            // The spinner is switched on through its own view, which needs no attached
                            // fragment. Both callbacks query the list again, then switch it off.
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.post(new Runnable() {
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(true);
                                    }
                                });
                            }

                            KCVersion.fetchIssues(session, currentVer, new ApiRequest.Callback() {
                                @Override
                                public void onFailure(ApiRequest request, ApiRequest.Failure failure) {
                                    handleFetchFailure((FetchIssuesRequest) request, failure);
                                }

                                @Override
                                public void onSuccess(ApiRequest request, Object result) {
                                    handleFetchSuccess((FetchIssuesRequest) request, (FetchIssuesRequest.Response) result);
                                }

                                public void handleFetchFailure(FetchIssuesRequest request, ApiRequest.Failure failure) {
                                    refreshIssues();
                                    if (swipeRefreshLayout != null){
                                        swipeRefreshLayout.post(new Runnable() {
                                            public void run() {
                                                swipeRefreshLayout.setRefreshing(false);
                                            }
                                        });
                                    }
                                }

                                public void handleFetchSuccess(FetchIssuesRequest request, FetchIssuesRequest.Response response) {
                                    refreshIssues();
                                    if (swipeRefreshLayout != null) {
                                        swipeRefreshLayout.post(new Runnable() {
                                            public void run() {
                                                swipeRefreshLayout.setRefreshing(false);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        else {
                            if (fetchCacheEmpty) {
                                refreshIssues();
                            }
                            // Time left until the next allowed fetch. With an interval of 60000 ms
                            // and 45000 ms elapsed, the log reports 15s remaining.
                            long remaining = settings.getIssueFetchInterval() - elapsed;
                            Logger.info(TAG, "FetchIssueForVersion : " + currentVer.getName() + "(" + currentVer.getMid() + "). Time interval is not over. " + remaining / 1000L + "s remaining");
                        }
                    }
                });
            }
            else if (fetchCacheEmpty){
                // Offline with nothing loaded: the no-connection toast is shown on the UI thread
                // and the stored issues are loaded.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, R.string.ks_core_popup_no_network_connection_text, Toast.LENGTH_LONG).show();
                    }
                });
                refreshIssues();
            }
            // The network path ends here, so the reload below serves only the offline-mode path.
            return;
        }
        else if (this.swipeRefreshLayout != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    UiHelper.showOfflineSnackbar(swipeRefreshLayout, settings);
                }
            });
        }

        if (fetchCacheEmpty) {
            refreshIssues();
        }
    }

    // Stops listening to the issue results
    @Override
    public void onStop() {
        // The interval subscription from onStart ends at the STOP event through bindUntilEvent;
        // here the results listener is detached too.
        super.onStop();

        if (this.issues != null) {
            this.issues.removeChangeListener(this);
        }
    }

    // Remembers the scroll position
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if ((this.recyclerView != null) && (this.recyclerView.getLayoutParams() != null)) {
            // The layout params check skips views that were never laid out; the first visible
            // position is kept for the next onMeasure.
            this.scrollPosition = ((GridLayoutManager)this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
    }

    // Saves the title of the current version
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the title id is saved. onCreate() reads it back under the same key and derives the version
        // again through VersionHelper.
        if ((this.currentVersion != null) && (this.currentVersion.isValid()) && (this.currentVersion.getParentTitle() != null)) {
            outState.putString("TITLE_OBJECT_ID_KEY", this.currentVersion.getParentTitle().getObjectId());
        }
    }

    /**
     * Rebuilds the custom view registry from the app configuration, keeping each entry whose view
     * can be constructed.
     */
    private void createRegisteredViews() {
        this.viewCache.clear();
        this.registeredViews.clear();
        if (this.activity != null) {
            SparseArray<CustomViewDescriptor<? extends View>> customViews = this.activity.getAppConfig().getCustomViews(getContext());
            // The loop only ends through the return once every configured descriptor has been
            // tried.
            for (int i = 0; ; i++) {
                if (i >= customViews.size()) {
                    return;
                }
                try {
                    this.inflatedViewCount += 1;

                    Class<? extends View> viewClass = customViews.valueAt(i).getViewClass();
                    Constructor<? extends View> constructor = viewClass.getConstructor(KioskActivity.class);
                    View view = constructor.newInstance(this.activity);
                    ((KioskCustomView) view).prefetch(new CustomViewListener() {});
                    // The descriptor is registered only after construction and prefetch succeed,
                    // so a class that fails reflection never takes an adapter position.
                    this.registeredViews.put(customViews.keyAt(i), customViews.valueAt(i));

                } catch (IllegalAccessException e) {
                    Logger.error(TAG, e.getMessage());
                    this.inflatedViewCount -= 1;
                } catch (java.lang.InstantiationException e) {
                    Logger.error(TAG, e.getMessage());
                    this.inflatedViewCount -= 1;
                } catch (NoSuchMethodException e) {
                    Logger.error(TAG, e.getMessage());
                    this.inflatedViewCount -= 1;
                } catch (InvocationTargetException e) {
                    Logger.error(TAG, e.getMessage());
                    this.inflatedViewCount -= 1;
                }

            }
        }
    }
}
