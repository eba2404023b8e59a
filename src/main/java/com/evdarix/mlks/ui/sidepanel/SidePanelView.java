/*
 * Builds the side panel overlay: a full-screen scrim whose tap calls hideSidePanel on the
 * activity, with a fixed-width panel on the end edge that shows the configured logo and display
 * name. Colours, padding and text size come from AppSettings.
 */
package com.evdarix.mlks.ui.sidepanel;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;

/**
 * The side panel KioskActivity lays over its content: a scrim and, on the end side, a panel with
 * the app's logo and name. A tap on the scrim (or back) closes it.
 */
public class SidePanelView extends FrameLayout {

    public SidePanelView(final KioskActivity activity) {
        super(activity);
        final AppSettings settings = activity.getAppConfig();
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The layer is a translucent black scrim. Being clickable, it takes every tap outside the
        // panel.
        setBackgroundColor(0x99000000);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideSidePanel();
            }
        });

        final LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(settings.getBackgroundColor());
        // The panel is clickable as well, so taps on it stop there and never reach the scrim's
        // closing listener.
        panel.setClickable(true);
        final int padding = settings.getPadding(activity);
        panel.setPadding(padding, padding, padding, padding);
        // This is 300 dp in pixels, so a density of 2 gives 600 px.
        final int width = Math.round(300 * getResources().getDisplayMetrics().density);
        addView(panel, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.END));

        final ImageView logo = new ImageView(activity);
        logo.setImageDrawable(settings.getLogo(activity));
        panel.addView(logo);

        final TextView name = new TextView(activity);
        name.setText(settings.getDisplayName(activity));
        name.setTextColor(settings.getMenuTextColor());
        name.setTextSize(settings.getTextSize() * 1.2f);
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.addView(name);
    }
}
