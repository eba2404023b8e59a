/*
 * Builds an issue card in code: a cover image and a vertical info column holding name, date and
 * status texts and an action button. setOrientation places the cover and the column, setIssue
 * stores the issue and calls refresh to fill the views, and refresh can be called again whenever
 * the issue's data changes. reset clears everything, cancels the cover load and hides the button,
 * so a recycled card shows nothing of its former issue until it is bound again.
 */
package com.evdarix.mlks.core.ui.issue;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.actions.UiHelper;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.common.DateFormatter;
import com.evdarix.mlks.core.ui.selection.SelectableIssueView;

/**
 * One issue: its cover, name, date, status text and an action button labelled with the status
 * (UiHelper decides when it shows; a tap opens the issue). Vertical: cover above the text;
 * horizontal: cover beside it.
 */
public class IssueCardView extends LinearLayout {

    protected final KioskActivity activity;
    private final ImageView cover;
    private final LinearLayout info;
    private final TextView name;
    private final TextView date;
    private final TextView status;
    private final Button action;
    /**
     * Null until setIssue and again after reset; refresh and the button's tap both do nothing
     * while it is null.
     */
    private KCIssue issue;

    public IssueCardView(KioskActivity activity) {
        super(activity);
        this.activity = activity;
        final AppSettings settings = activity.getAppConfig();
        final int padding = settings.getPadding(activity);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(settings.getPrimaryColor());

        cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(cover);

        info = new LinearLayout(activity);
        info.setOrientation(VERTICAL);
        addView(info);

        // The name uses the full text size over two lines at most; date and status use 0.85 of
        // that size.
        name = addText(settings, 1f);
        name.setMaxLines(2);
        date = addText(settings, 0.85f);
        status = addText(settings, 0.85f);

        action = new Button(activity);
        action.setAllCaps(false);
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (issue != null) {
                    IssueActions.openIssue(IssueCardView.this.activity, issue);
                }
            }
        });
        info.addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Called last, once cover and info exist, so the override below can place them.
        setOrientation(VERTICAL);
    }

    /**
     * Creates a styled text view that ends overflowing text with an ellipsis and appends it to the
     * info column, so the call order sets the order on screen.
     */
    private TextView addText(AppSettings settings, float scale) {
        final TextView view = new TextView(getContext());
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextColor(settings.getTextColor());
        view.setTextSize(settings.getTextSize() * scale);
        view.setTypeface(settings.getTypeface(getContext()));
        info.addView(view);
        return view;
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // Skips placement on any call made before the children exist.
        if (cover == null) {
            return;
        }
        if (orientation == VERTICAL) {
            cover.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            info.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            info.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            // Cover and info both get width 0 and weight 1, sharing what is left after padding and
            // margin equally: a 400 px card with 16 px padding leaves 400 − 32 − 16 = 352 px, 176
            // px each. The column's left margin equals the card's left padding to space it from
            // the cover.
            cover.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            final LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            params.leftMargin = getPaddingLeft();
            info.setLayoutParams(params);
            info.setGravity(Gravity.START);
        }
    }

    public KCIssue getIssue() {
        return issue;
    }

    public void setIssue(KCIssue issue) {
        this.issue = issue;
        refresh();
    }

    /** Shows the issue's current data again (status and action change with its releases). */
    public void refresh() {
        // Does nothing without an issue or when the issue is no longer valid, keeping the values
        // last shown.
        if (issue == null || !issue.isValid()) {
            return;
        }
        Glide.with(getContext()).load(issue.getCover()).into(cover);
        name.setText(issue.getName());
        // A missing date clears the date text rather than leaving the former one.
        date.setText(issue.getDate() != null ? DateFormatter.getInstance().format(issue.getDate()) : null);
        UiHelper.setIssueStatusText(activity.getSession(), issue, status);
        // The button gets the same status text as the status line, and UiHelper then decides
        // whether it shows.
        UiHelper.setIssueStatusText(activity.getSession(), issue, action);
        UiHelper.updateActionButtonVisibility(activity.getAppConfig(), issue, action);
    }

    public void reset() {
        issue = null;
        // Clearing the Glide target cancels a load still pending for the former issue, so it
        // cannot land in this reused cover.
        Glide.with(getContext()).clear(cover);
        cover.setImageDrawable(null);
        name.setText(null);
        date.setText(null);
        status.setText(null);
        action.setText(null);
        // Stays hidden until a later refresh lets UiHelper show it again.
        action.setVisibility(GONE);
    }

    /** Holder of a card, alone or wrapped in a SelectableIssueView. */
    public static class IssueViewHolder extends RecyclerView.ViewHolder {

        private final IssueCardView cardView;
        /**
         * Null when the card is held alone; cardView is set by both constructors.
         */
        private final SelectableIssueView<IssueCardView> selectableView;

        public IssueViewHolder(IssueCardView cardView) {
            super(cardView);
            this.cardView = cardView;
            this.selectableView = null;
        }

        public IssueViewHolder(SelectableIssueView<IssueCardView> selectableView) {
            super(selectableView);
            this.cardView = selectableView.getContentView();
            this.selectableView = selectableView;
        }

        public IssueCardView getCardView() {
            return cardView;
        }

        public SelectableIssueView<IssueCardView> getSelectableView() {
            return selectableView;
        }
    }
}
