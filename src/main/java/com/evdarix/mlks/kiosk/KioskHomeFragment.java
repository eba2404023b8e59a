/*
 * Hosts the kiosk home screen: a full-size FrameLayout with a tinted, centred loading spinner,
 * into which one child fragment is swapped according to the configured kiosk mode. onCreate
 * queries every KCCategory sorted by position, and onCreateView builds the container and makes the
 * first choice. While the fragment is started, a Realm change listener on those results repeats
 * the choice whenever categories change. selectContentFragment keeps the chosen child in
 * currentFragment, which getTitle forwards to, and the attached flag records whether the last
 * choice committed a replacement.
 */
package com.evdarix.mlks.kiosk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.utilities.RealmHelper;

import com.evdarix.mlks.AppResources.StringRes;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.ui.base.BaseFragment;
import com.evdarix.mlks.kiosk.catalog.CategoryListFragment;
import com.evdarix.mlks.kiosk.titles.KioskTitlesFragment;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public final class KioskHomeFragment extends BaseFragment implements RealmChangeListener<RealmResults<KCCategory>> {

    //---------------------------------------------------------------------------
    // Variables
    //---------------------------------------------------------------------------

    private static final int CONTAINER_ID =
            View.generateViewId();
    /**
     * Built anew in each onCreateView; selectContentFragment does nothing while it is null, so no
     * child is placed before a view exists.
     */
    private FrameLayout
            container;
    /**
     * Live Realm results read by modes 0 and 2; each use in this class checks them for null first.
     */
    private RealmResults<KCCategory>
            categories;
    /**
     * The child last committed; its type decides whether a new choice is needed, so a change that
     * leads to the same fragment type does not replace it.
     */
    private Fragment
            currentFragment;
    /**
     * True once selectContentFragment has committed a replacement; onCreateView only selects while
     * it is false. onChange overwrites it with each call's result, so a change that keeps the
     * current child sets it back to false.
     */
    private boolean
            attached = false;

    //region Lifecycle
    //---------------------------------------------------------------------------
    // Fragment [Lifecycle]
    //---------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // findAllSorted on a field name sorts ascending, so categories.first() in mode 0 is the
        // category with the lowest position.
        super.onCreate(savedInstanceState);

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
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View result = null;

        //region Preconditions
        //----------------------------------------

        //<editor-fold desc="[Preconditions]">

        if(activity == null) {
            // Without a host activity no settings can be read, so no view is returned.
            return result;
        }

        //</editor-fold>

        //endregion

        //region Loading spinner
        //----------------------------------------

        //<editor-fold desc="[Loading spinner]">

        AppSettings settings = activity.getAppConfig();

        final ProgressBar
                progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        progressBar.setIndeterminate(true);
        // A fresh Drawable from the constant state, then mutate(), gives this spinner its own
        // copy, so the colour filter does not tint other drawables sharing that state; with no
        // constant state the default drawable stays untinted.
        Drawable.ConstantState drawableConstantState =
                progressBar.getIndeterminateDrawable().getConstantState();
        if(drawableConstantState != null) {
            Drawable drawable = drawableConstantState.newDrawable().mutate();
            // SRC_IN keeps the drawable's shape from its alpha and paints it in the configured
            // progress colour.
            drawable.setColorFilter(
                    settings.getProgressColor(),
                    PorterDuff.Mode.SRC_IN
            );
            progressBar.setIndeterminateDrawable(drawable);
        }

        //</editor-fold>

        //endregion

        //region Container
        //----------------------------------------

        //<editor-fold desc="[Container]">

        container = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                // Centres the spinner on every measure pass by measuring it unconstrained and
                // offsetting it with setX and setY; a 1080 x 1920 container and a 96 px spinner
                // put it at (492, 912).
                final int childWidth = MeasureSpec.getSize(widthMeasureSpec);
                final int childHeight = MeasureSpec.getSize(heightMeasureSpec);

                progressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                progressBar.setX((childWidth - progressBar.getMeasuredWidth()) / 2);
                progressBar.setY((childHeight - progressBar.getMeasuredHeight()) / 2);

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // A fixed id lets the child fragment manager find this container in replace();
        // CONTAINER_ID is static, so all instances use the same generated value.
        container.setId(CONTAINER_ID);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        container.setBackgroundColor(settings.getBackgroundColor());
        // The spinner is the first child; the content fragment's view is added to the same
        // FrameLayout after it, so it is drawn over the spinner.
        container.addView(progressBar);
        result = container;

        //</editor-fold>

        //endregion

        //region Content fragment
        //----------------------------------------

        //<editor-fold desc="[Content fragment]">

        if(!attached) {
            // Skipped once a replacement has been committed, so recreating the view does not queue
            // another replace for the same choice.
            attached = selectContentFragment();
        }

        //</editor-fold>

        //endregion

        return result;
    }

    //---------------------------------------------------------------------------
    //endregion

    //region RealmChangeListener
    //---------------------------------------------------------------------------
    // RealmChangeListener
    //---------------------------------------------------------------------------

    @Override
    public void onChange(RealmResults<KCCategory> kcCategories) {

        // Runs on each change to the category results while started; in mode 2, for example, one
        // category gives the titles fragment and the arrival of a second switches to the category
        // list.
        attached = selectContentFragment();
    }

    //---------------------------------------------------------------------------
    //endregion

    //region Lifecycle
    //---------------------------------------------------------------------------
    // BaseFragment [Lifecycle]
    //---------------------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();

        //region Realm
        //----------------------------------------

        //<editor-fold desc="[Realm]">

        if(categories != null) {
            // Registered only between onStart and onStop, so changes made while stopped are not
            // delivered and no choice is made then.
            categories.addChangeListener(this);
        }

        //</editor-fold>

        //endregion
    }

    @Override
    public void onStop() {
        super.onStop();

        //region Realm
        //----------------------------------------

        //<editor-fold desc="[Realm]">

        if(categories != null) {
            categories.removeChangeListener(this);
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

    private boolean selectContentFragment() {

        boolean result = false;

        //region Preconditions
        //----------------------------------------

        //<editor-fold desc="[Preconditions]">

        if(activity == null) {
            // Returns false without a host activity, so the caller's attached flag stays or
            // becomes false.
            return false;
        }

        //</editor-fold>

        //endregion

        //region Fragment
        //----------------------------------------

        //<editor-fold desc="[Fragment]">

        BaseFragment fragment = null;
        AppSettings settings = activity.getAppConfig();

        // Mode 0 always wants titles, mode 1 always the category list, and mode 2 picks by
        // category count; any other value leaves the current child as it is.
        switch(settings.getKioskMode()) {
            case 0:
                if(!(currentFragment instanceof KioskTitlesFragment)) {
                    // The titles fragment gets the first category and its first title, or null for
                    // each when the results are missing, invalid or empty, or when the first
                    // category has no titles.
                    fragment = KioskTitlesFragment.newInstance(
                            ((categories != null) && categories.isValid() && (categories.size() > 0)) ?
                                    categories.first() :
                                    null,
                            ((categories != null) && categories.isValid() && (categories.size() > 0)) &&
                                    (categories.first().getTitles().size() > 0) ?
                                    categories.first().getTitles().first() :
                                    null
                    );
                }
                break;
            case 1:
                if(!(currentFragment instanceof CategoryListFragment)) {
                    fragment = new CategoryListFragment();
                }
                break;
            case 2:
                // With zero categories in mode 2 nothing is chosen, so without an earlier child
                // the spinner remains the only content.
                if((categories != null) && categories.isValid()) {
                    if(categories.size() > 1) {
                        if(!(currentFragment instanceof CategoryListFragment)) {
                            fragment = new CategoryListFragment();
                        }
                    } else if(categories.size() == 1) {
                        if(!(currentFragment instanceof KioskTitlesFragment)) {
                            // Unlike in mode 0, this titles fragment is created without a category
                            // or title.
                            fragment = new KioskTitlesFragment();
                        }
                    }
                }
        }
        // A replacement happens only when a new type was chosen and the container exists;
        // otherwise the current child stays and false is returned.
        if((fragment != null) && (container != null)) {
            currentFragment = fragment;
            // commit() runs asynchronously, so the child's view appears after this method returns;
            // currentFragment is already set, so getTitle reports the new child at once.
            getChildFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(false)
                    .replace(
                            container.getId(),
                            currentFragment
                    )
                    .commit();
            result = true;
        }

        //</editor-fold>

        //endregion

        return result;
    }

    //---------------------------------------------------------------------------
    //endregion

    //region BaseFragment methods
    //---------------------------------------------------------------------------
    // BaseFragment [Title]
    //---------------------------------------------------------------------------

    @Override
    public String getTitle(Context context) {

        String result;

        //region Preconditions
        //----------------------------------------

        //<editor-fold desc="[Preconditions]">

        if((currentFragment == null) || !(currentFragment instanceof BaseFragment)) {
            // Falls back to the kiosk title when no child has been committed or the child is not a
            // BaseFragment.
            return context.getString(StringRes.ks_kiosk_title);
        }

        //</editor-fold>

        //endregion

        //region Title
        //----------------------------------------

        //<editor-fold desc="[Title]">

        result = ((BaseFragment) currentFragment).getTitle(context);

        //</editor-fold>

        //endregion

        return result;
    }

    //---------------------------------------------------------------------------
    //endregion
}
