/*
 * Stores a version of a title; its fetching state and last fetch time are read from the session
 * instead of stored fields, and issue fetching is handed to the session.
 */
package com.evdarix.lib.mlkc.model;

import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.session.Session;

import io.realm.RealmObject;

/**
 * A version (edition) of a title; its issues point at it through parentVersion.
 */
public class KCVersion extends RealmObject {

    /** Whether the session is fetching the issues of a version. */
    public enum FetchingState {
        /**
         * Each state carries an int through getValue, following its declaration order.
         */
        IDLE(0), FETCHING(1);

        private final int value;

        FetchingState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String objectId;
    private String mid;
    private String name;
    private int position;
    private boolean inCatalog;
    private KCTitle parentTitle;

    public static FetchingState getFetchingstate(Session session, KCVersion version) {
        // Worked out from the session on each call, so it shows only fetches that the session
        // tracks.
        return session.isFetching(version) ? FetchingState.FETCHING : FetchingState.IDLE;
    }

    /** Time (ms) of the last issue fetch of this version, 0 when never fetched. */
    public static long getLastFetchTime(Session session, KCVersion version) {
        return session.getLastFetchTime(version);
    }

    public static void fetchIssues(Session session, KCVersion version) {
        // Passes a null callback to the session.
        fetchIssues(session, version, null);
    }

    public static void fetchIssues(Session session, KCVersion version, ApiRequest.Callback callback) {
        session.fetchIssues(version, callback);
    }

    public String getObjectId() { return objectId; }
    public String getMid() { return mid; }
    public String getName() { return name; }
    public KCTitle getParentTitle() { return parentTitle; }
}
