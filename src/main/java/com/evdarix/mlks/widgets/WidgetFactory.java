/*
 * Holds only the View subclass given at construction and returns it unchanged. It creates no view
 * itself.
 */
package com.evdarix.mlks.widgets;

import android.view.View;

/**
 * A widget row of the category list: the view class, built with its (Context) constructor.
 */
public class WidgetFactory<T extends View> {

    private final Class<T> widgetClass;

    public WidgetFactory(Class<T> widgetClass) {
        this.widgetClass = widgetClass;
    }

    public Class<T> getWidgetClass() {
        return widgetClass;
    }
}
