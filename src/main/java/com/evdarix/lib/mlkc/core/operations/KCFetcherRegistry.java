/*
 * Three shared fetchers, one per catalog list, that live as long as the class is loaded.
 * getFetchers returns them as a fixed-size list with titles first.
 */
package com.evdarix.lib.mlkc.core.operations;

import com.evdarix.lib.mlkc.core.fetchers.KCFetcher;

import java.util.Arrays;
import java.util.List;

/** The fetchers of the catalog lists. */
public final class KCFetcherRegistry {
    public static final KCFetcher TITLES = new KCFetcher();
    public static final KCFetcher CATEGORIES = new KCFetcher();
    public static final KCFetcher ISSUES = new KCFetcher();

    public static List<KCFetcher> getFetchers() {
        return Arrays.asList(TITLES, CATEGORIES, ISSUES);
    }
}
