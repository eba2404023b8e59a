/*
 * A bold 18sp header row for a RecyclerView, spanning the list's width; the holder keeps the view
 * for binding.
 */
package com.evdarix.mlks.screens.kiosk.issue.cards.items;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

/** A rubric header of an issue's summary. */
public class RubricView extends AppCompatTextView {

    public RubricView(Context context) {
        super(context);
        final int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        // 12dp padding on three sides and half at the bottom, so the header sits closer to the
        // articles below: at density 2 that is 24 px and 12 px.
        setPadding(padding, padding, padding, padding / 2);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        setTypeface(Typeface.DEFAULT_BOLD);
        setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
    }

    public static class RubricViewHolder extends RecyclerView.ViewHolder {

        private final RubricView view;

        public RubricViewHolder(RubricView view) {
            super(view);
            this.view = view;
        }

        public RubricView getView() {
            return view;
        }
    }
}
