/*
 * Deletes each entry of the app's cache directory through Session.delete and keeps the directory
 * itself. When listFiles returns null, nothing is deleted.
 */
package com.evdarix.mlks.utils;

import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.mlks.core.KioskApplication;

import java.io.File;

/**
 * Empties the app's cache folder.
 */
public final class CacheCleaner {

    public static void clean() {
        File[] files = KioskApplication.getInstance().getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                Session.delete(file);
            }
        }
    }
}
