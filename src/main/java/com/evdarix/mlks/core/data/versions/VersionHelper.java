/*
 * Chooses the version of a title to display. A version mid remembered in the default shared
 * preferences is honoured only if a version with that mid still exists under this title; otherwise
 * CatalogMapper's last catalog version is used.
 */
package com.evdarix.mlks.core.data.versions;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.core.common.helpers.CatalogMapper;

/**
 * The version of a title the user looks at.
 */
public final class VersionHelper {

    /** The version saved under "version_" + title mid (IssueListFragment), else the title's last one. */
    public static KCVersion getCurrentVersion(Context context, KCTitle title) {
        String mid = PreferenceManager.getDefaultSharedPreferences(context).getString("version_" + title.getMid(), null);
        if (mid != null) {
            KCVersion saved = RealmHelper.getRealm().where(KCVersion.class)
                    .equalTo("parentTitle.objectId", title.getObjectId())
                    .equalTo("mid", mid)
                    .findFirst();
            // A remembered mid that no longer matches a stored version falls through to the last
            // catalog version rather than returning null.
            if (saved != null) {
                return saved;
            }
        }
        return CatalogMapper.getLastVersion(context, title);
    }
}
