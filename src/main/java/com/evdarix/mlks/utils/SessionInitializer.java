package com.evdarix.mlks.utils;

import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.mlks.config.AppSettings;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Hands the kiosk's category names, network flags, options and extra content to the session.
 */
public final class SessionInitializer {

    public static void initialize(Session session, AppSettings settings, Set<String> categoryNames, boolean offlineMode,
                                  boolean wifiOnly, Map<String, ?> options, Collection<String> extraContent) {
        session.setCategoryNames(categoryNames);
        session.setOfflineMode(offlineMode);
        session.setWifiOnly(wifiOnly);
        session.setOptions(options);
        session.setExtraContent(extraContent);
    }
}
