/*
 * Sets up a button for an icon beside its text: the text is kept as written instead of
 * upper-cased, the content is centered, and 8 dp separate the icon from the text.
 */
package com.evdarix.mlks.core.ui.buttons;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;

/** A button showing an icon (left compound drawable) beside its text. */
public class IconTextButton extends AppCompatButton {

    public IconTextButton(Context context) {
        super(context);
        setAllCaps(false);
        setGravity(Gravity.CENTER);
        // The 8 dp are converted to pixels by multiplying by the density and rounding; at a
        // density of 2.625 that gives 21 px.
        setCompoundDrawablePadding(Math.round(8 * context.getResources().getDisplayMetrics().density));
    }
}
