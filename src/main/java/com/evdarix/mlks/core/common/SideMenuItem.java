/*
 * Immutable value for one side menu entry: what it shows (title, icon) and what choosing it does
 * (a fragment class to open, a runnable to run, or both); nothing here checks that either is set.
 */
package com.evdarix.mlks.core.common;

import android.support.v4.app.Fragment;

/**
 * A side menu entry: a root fragment to show, an action to run, or both.
 */
public class SideMenuItem {

    public final String title;
    /** Drawable resource, 0 for none. */
    public final int icon;
    public final Class<? extends Fragment> fragmentClass;
    public final Runnable action;

    public SideMenuItem(String title, int icon, Class<? extends Fragment> fragmentClass, Runnable action) {
        this.title = title;
        this.icon = icon;
        this.fragmentClass = fragmentClass;
        this.action = action;
    }
}
