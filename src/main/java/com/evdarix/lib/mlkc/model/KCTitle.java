/*
 * Stores a title with its categories and versions; KCCategory.getTitles finds titles through
 * categories, keeping those with inCatalog set and ordering them by position.
 */
package com.evdarix.lib.mlkc.model;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A magazine title, made of versions (editions) holding the issues.
 */
public class KCTitle extends RealmObject {

    private String objectId;
    private String mid;
    private String name;
    private String cover;
    private int position;
    private boolean inCatalog;
    private RealmList<KCCategory> categories = new RealmList<>();
    /**
     * ModelMapper sets each mapped version's parentTitle to this title when it is unset.
     */
    private RealmList<KCVersion> versions = new RealmList<>();

    public String getObjectId() { return objectId; }
    public String getMid() { return mid; }
    public String getName() { return name; }
    public String getCover() { return cover; }
    public RealmList<KCVersion> getVersions() { return versions; }
}
