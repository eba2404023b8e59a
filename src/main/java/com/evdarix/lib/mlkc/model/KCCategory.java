/*
 * Stores a kiosk category and finds its titles with a query instead of a stored list.
 */
package com.evdarix.lib.mlkc.model;

import com.evdarix.lib.mlkc.utilities.RealmHelper;

import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * A kiosk category grouping titles.
 */
public class KCCategory extends RealmObject {

    private String objectId;
    private String mid;
    private String name;
    private int position;

    /** The catalog titles that list this category, by position. */
    public RealmResults<KCTitle> getTitles() {
        // Matches titles whose categories hold this objectId and whose inCatalog is still set,
        // ascending by position; a new query runs on each call.
        return RealmHelper.getRealm().where(KCTitle.class)
                .equalTo("categories.objectId", objectId)
                .equalTo("inCatalog", true)
                .findAllSorted("position");
    }

    public String getObjectId() { return objectId; }
    public String getMid() { return mid; }
    public String getName() { return name; }
}
