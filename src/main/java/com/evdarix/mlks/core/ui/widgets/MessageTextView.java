/*
 * A centred 16sp text view with 16dp padding on every side and half that between the text and any
 * compound drawable.
 */
package com.evdarix.mlks.core.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;

/** A centred message shown in place of an empty list. */
public class MessageTextView extends AppCompatTextView {

    public MessageTextView(Context context) {
        super(context);
        // 16dp becomes pixels by the screen density, rounded: at density 2.75 that is 44 px, with
        // 22 px of drawable padding.
        final int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setCompoundDrawablePadding(padding / 2);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }
}
