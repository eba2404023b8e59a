/*
 * Reads and writes boolean flags in the app's default shared preferences; reads reach the context
 * through the session, writes take a context directly, and apply() stores writes asynchronously so
 * callers do not wait on disk.
 */
package com.evdarix.mlks.core.common.helpers;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evdarix.lib.mlkc.session.Session;

/**
 * The kiosk's flags, kept in the app's default shared preferences.
 */
public final class PreferenceHelper {

    public static boolean getBoolean(Session session, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(session.getContext()).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
