/*
 * Builds string-keyed maps from alternating key and value arguments.
 */
package com.evdarix.lib.mlkc.utilities.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds maps inline.
 */
public final class MapHelper {

    private MapHelper() {
    }

    /** A mutable map of the given keys and values: create("a", 1, "b", 2). */
    public static Map<String, Object> create(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // A trailing key without a value is dropped, e.g. create("a", 1, "b") gives {a=1}; a key
        // that is not a String fails the cast.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
