/*
 * An article row for a RecyclerView: a bold title above an abstract of at most four lines.
 * setTitle and setText fill the two texts, and the holder keeps the view for binding.
 */
package com.evdarix.mlks.screens.kiosk.issue.cards.items;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/** An article of an issue's summary: its title above its abstract. */
public class ArticleView extends LinearLayout {

    private final TextView title;
    private final TextView text;

    public ArticleView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // 12dp in pixels, rounded; the sides get all of it and top and bottom half: at density 2
        // that is 24 px and 12 px.
        final int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        // RecyclerView layout params so the row spans the list's width.
        setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        addView(title);

        text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setMaxLines(4);
        text.setEllipsize(TextUtils.TruncateAt.END);
        addView(text);
    }

    public void setTitle(CharSequence value) {
        title.setText(value);
    }

    public void setText(CharSequence value) {
        text.setText(value);
        // An empty or null abstract is hidden, so the row leaves no blank gap under the title.
        text.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
    }

    public static class ArticleViewHolder extends RecyclerView.ViewHolder {

        private final ArticleView view;

        public ArticleViewHolder(ArticleView view) {
            super(view);
            this.view = view;
        }

        public ArticleView getView() {
            return view;
        }
    }
}
