/*
 * A centred text view at 16sp showing the kiosk's empty-state string; everything is set in the
 * constructor, so the caller only places it.
 */
package com.evdarix.mlks.core.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;

import com.evdarix.mlks.R;

/** Shown over the kiosk while it has no title to list. */
public class EmptyView extends AppCompatTextView {

    public EmptyView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setText(R.string.ks_ui_kiosk_empty);
    }
}
