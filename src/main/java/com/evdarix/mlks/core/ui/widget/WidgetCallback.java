/*
 * Has one method for each outcome of a widget's load.
 */
package com.evdarix.mlks.core.ui.widget;

/** Told when a Widget has loaded or failed to. */
public interface WidgetCallback {

    void onWidgetLoadSuccess();

    void onWidgetLoadError();
}
