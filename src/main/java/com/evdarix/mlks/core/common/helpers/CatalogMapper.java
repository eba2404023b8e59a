/*
 * Queries the Realm store for catalog entries: titles flagged inCatalog, ascending by their
 * position field, and the catalog versions of one title, ascending the same way, of which the last
 * counts as the newest.
 */
package com.evdarix.mlks.core.common.helpers;

import android.content.Context;

import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.config.AppSettings;

import io.realm.RealmResults;

import java.util.List;

/**
 * Reads the catalog's titles and versions.
 */
public final class CatalogMapper {

    /** The titles of the catalog, by position. */
    public static List<KCTitle> getTitles(Session session, AppSettings settings) {
        return RealmHelper.getRealm().where(KCTitle.class).equalTo("inCatalog", true).findAllSorted("position");
    }

    /** The last version of the title in the catalog (by position), or null. */
    public static KCVersion getLastVersion(Context context, KCTitle title) {
        RealmResults<KCVersion> versions = RealmHelper.getRealm().where(KCVersion.class)
                .equalTo("parentTitle.objectId", title.getObjectId())
                .equalTo("inCatalog", true)
                .findAllSorted("position");
        // Results are ascending by position, so the last element has the highest one; with
        // positions 1, 2 and 5 the version at 5 is returned, and an empty result gives null.
        return versions.size() > 0 ? versions.get(versions.size() - 1) : null;
    }
}
