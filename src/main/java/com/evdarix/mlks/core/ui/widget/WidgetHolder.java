/*
 * Keeps the widget's view as the holder's item view and in a field, so binding code can reach it
 * through getWidget.
 */
package com.evdarix.mlks.core.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Holds a widget row of the category list. */
public class WidgetHolder extends RecyclerView.ViewHolder {

    private final View widget;

    public WidgetHolder(View widget) {
        super(widget);
        this.widget = widget;
    }

    public View getWidget() {
        return widget;
    }
}
