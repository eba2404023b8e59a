/*
 * A single static call that forwards the extra content collection to Session.setExtraContent and
 * returns, keeping no state of its own.
 */
package com.evdarix.mlks.utils;

import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.mlks.config.AppSettings;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Hands the kiosk's extra content to the session. The category names, network flags and options
 * KioskActivity passes as well are not kept: nothing in the session reads them.
 */
public final class SessionInitializer {

    public static void initialize(Session session, AppSettings settings, Set<String> categoryNames, boolean offlineMode,
                                  boolean wifiOnly, Map<String, ?> options, Collection<String> extraContent) {
        session.setExtraContent(extraContent);
    }
}
