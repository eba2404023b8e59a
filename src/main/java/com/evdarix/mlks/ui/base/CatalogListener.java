package com.evdarix.mlks.ui.base;

/** A screen that shows catalog data; KioskActivity holds these (addListener / removeListener). */
public interface CatalogListener {

    /** Rebuilds what the screen shows from the catalog. */
    void refresh();
}
