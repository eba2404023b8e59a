package com.evdarix.mlks.utils;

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
                delete(file);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
