/*
 * Keeps the registered view as the holder's item view and in a field, so binding code can reach it
 * through getCustomView.
 */
package com.evdarix.mlks.core.ui.custom;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Holds a custom view registered by the app in a kiosk list. */
public class CustomViewHolder extends RecyclerView.ViewHolder {

    private final View customView;

    public CustomViewHolder(View customView) {
        super(customView);
        this.customView = customView;
    }

    public View getCustomView() {
        return customView;
    }
}
