/*
 * Builds one row of a category list: a name label above a horizontal RecyclerView of title
 * holders. setCategory copies the category's titles into a private list and refreshes the adapter,
 * which binds each holder with the current category and title. A holder's click shows
 * KioskTitlesFragment for that pair. CategoryViewHolder exposes the row to an outer adapter, which
 * can call setCategory, reset and the prefetch setter.
 */
package com.evdarix.mlks.ui.kiosk.catalog.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.kiosk.titles.KioskTitlesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the category list: the category's title above a horizontal list of its titles (the
 * cover and name of each title). A tap on a title shows its issues.
 */
public class CategoryView extends LinearLayout {

    private final KioskActivity activity;
    private final TextView name;
    private final LinearLayoutManager layoutManager;
    /**
     * A copy of the category's titles, so the adapter's count and its binding read one list that
     * only setCategory and reset change.
     */
    private final List<KCTitle> titles = new ArrayList<>();
    private final RecyclerView.Adapter<TitleHolder> adapter;
    /**
     * Read at bind time for each title's click, and null after reset.
     */
    private KCCategory category;

    public CategoryView(final KioskActivity activity) {
        super(activity);
        this.activity = activity;
        final AppSettings settings = activity.getAppConfig();
        final int padding = settings.getPadding(activity);
        setOrientation(VERTICAL);

        name = new TextView(activity);
        // The bottom padding is half the padding by integer division, so 9 gives 4.
        name.setPadding(padding, padding, padding, padding / 2);
        name.setTextColor(settings.getTextColor());
        name.setTextSize(settings.getTextSize() * 1.2f);
        name.setTypeface(settings.getTypeface(activity));
        addView(name);

        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        adapter = new RecyclerView.Adapter<TitleHolder>() {
            @Override
            public TitleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Every title column has the configured category column width rounded to whole
                // pixels, so 112.6 gives 113.
                return new TitleHolder(activity, Math.round(settings.getCategoryColumnWidth(activity)), padding);
            }

            @Override
            public void onBindViewHolder(TitleHolder holder, int position) {
                holder.bind(activity, category, titles.get(position));
            }

            @Override
            public int getItemCount() {
                return titles.size();
            }
        };
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        // A height of 0 with weight 1 gives the list whatever height the row has left under the
        // name, so the row's own height decides how tall the covers are.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * A null title list shows an empty row. notifyDataSetChanged rebinds the visible holders,
     * which also updates the category their clicks use.
     */
    public void setCategory(KCCategory category) {
        this.category = category;
        name.setText(activity.getAppConfig().getCategoryTitle(category));
        titles.clear();
        if (category.getTitles() != null) {
            titles.addAll(category.getTitles());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets how many titles this horizontal layout manager prefetches when the row is nested in an
     * outer RecyclerView.
     */
    public void setInitialItemPrefetchItemCount(int count) {
        layoutManager.setInitialPrefetchItemCount(count);
    }

    public void reset() {
        category = null;
        name.setText(null);
        titles.clear();
        adapter.notifyDataSetChanged();
    }

    private static final class TitleHolder extends RecyclerView.ViewHolder {

        private final ImageView cover;
        private final TextView name;

        TitleHolder(KioskActivity activity, int width, int padding) {
            super(new LinearLayout(activity));
            final LinearLayout view = (LinearLayout) itemView;
            view.setOrientation(VERTICAL);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            view.setPadding(padding, 0, padding, padding);
            // The cover takes whatever height the name leaves, and the name wraps to at most two
            // lines.
            view.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            cover = new ImageView(activity);
            cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            name = new TextView(activity);
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(2);
            name.setTextColor(activity.getAppConfig().getTextColor());
            view.addView(name);
        }

        /**
         * Each bind replaces the click listener, because a holder is reused for other titles.
         */
        void bind(final KioskActivity activity, final KCCategory category, final KCTitle title) {
            name.setText(title.getName());
            Glide.with(activity).load(title.getCover()).into(cover);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showFragment(KioskTitlesFragment.newInstance(category, title));
                }
            });
        }
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        private final CategoryView categoryView;

        public CategoryViewHolder(CategoryView categoryView) {
            super(categoryView);
            this.categoryView = categoryView;
        }

        public CategoryView getCategoryView() {
            return categoryView;
        }
    }
}
