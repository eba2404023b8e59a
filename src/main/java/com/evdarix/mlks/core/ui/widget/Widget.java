/*
 * A widget reports how its load ended through the WidgetCallback given to setCallback; isLoaded
 * tells whether it is currently filled.
 */
package com.evdarix.mlks.core.ui.widget;

import android.os.Bundle;

/** A view an app inserts in the category list (AppSettings.getWidgetFactories). */
public interface Widget {

    void setCallback(WidgetCallback callback);

    /** Fills the widget; the list calls it on the first bind. */
    void load(Bundle args);

    boolean isLoaded();

    /** Frees what load took; the list calls it on recycle. */
    void unload();
}
