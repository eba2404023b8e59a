/*
 * Pairs a view class with an integer display mode; both are fixed at construction and only read
 * back through the getters.
 */
package com.evdarix.mlks.custom;

import android.view.View;

/**
 * A custom view of the issue list: the view class, built with its (KioskActivity) constructor,
 * and its display mode (0 spans the whole row).
 */
public class CustomViewDescriptor<T extends View> {

    private final Class<T> viewClass;
    private final int displayMode;

    public CustomViewDescriptor(Class<T> viewClass, int displayMode) {
        this.viewClass = viewClass;
        this.displayMode = displayMode;
    }

    public Class<T> getViewClass() {
        return viewClass;
    }

    public int getDisplayMode() {
        return displayMode;
    }
}
