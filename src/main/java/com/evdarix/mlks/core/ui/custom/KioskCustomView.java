/*
 * Loading goes through prefetch and then load, both reporting to a CustomViewListener; release
 * undoes load, and isLoaded tells whether the view is currently filled.
 */
package com.evdarix.mlks.core.ui.custom;

/** A view an app inserts in the issue lists (AppSettings.getCustomViews). */
public interface KioskCustomView {

    /** Fetches the view's data ahead of its display. */
    void prefetch(CustomViewListener listener);

    /** Fills the view; the list calls it on the first bind. */
    void load(CustomViewListener listener);

    boolean isLoaded();

    /** Frees what load took; the list calls it on recycle. */
    void release();
}
