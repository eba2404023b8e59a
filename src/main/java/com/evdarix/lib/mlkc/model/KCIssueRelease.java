/*
 * Stores one content of an issue with its local download state. The state is kept as a Status
 * ordinal in rawStatus and read back through getStatus, which also checks whether the parent issue
 * is owned.
 */
package com.evdarix.lib.mlkc.model;

import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.RealmHelper;

import io.realm.RealmObject;

/**
 * A downloadable content of an issue; its download state is stored as rawStatus.
 */
public class KCIssueRelease extends RealmObject {

    public enum Status {
        /**
         * Stored values are ordinals, so reordering or inserting constants changes the meaning of
         * releases already stored.
         */
        NONE, DOWNLOADABLE, QUEUED, DOWNLOADING, PAUSED, DOWNLOADED, INSTALLING, AVAILABLE;

        public int toInt() {
            return ordinal();
        }

        public static Status fromInt(int value) {
            // Out-of-range values such as -1 read as NONE.
            return value >= 0 && value < values().length ? values()[value] : NONE;
        }
    }

    private String objectId;
    private KCIssue issue;
    private String contentType;
    private long size;
    // Local state, kept on the device
    private int rawStatus;
    private String contentPath;

    /**
     * The stored state; a release with no content on the device is DOWNLOADABLE when its issue is
     * owned, NONE otherwise.
     */
    public static Status getStatus(KCIssueRelease release) {
        Status status = Status.fromInt(release.rawStatus);
        // Stored NONE and DOWNLOADABLE are both recomputed: losing the right turns DOWNLOADABLE
        // into NONE, and gaining it turns NONE into DOWNLOADABLE; later states are returned as
        // stored.
        if (status == Status.NONE || status == Status.DOWNLOADABLE) {
            return release.issue != null && KCIssue.getStatus(release.issue) == KCIssue.Status.OWNED ? Status.DOWNLOADABLE : Status.NONE;
        }
        return status;
    }

    public static void download(Session session, KCIssueRelease release, boolean autostart) {
        session.download(release, autostart);
    }

    public static KCIssueRelease getRelaseFromContentPath(String contentPath) {
        // The first release with exactly this path, or null.
        return RealmHelper.getRealm().where(KCIssueRelease.class).equalTo("contentPath", contentPath).findFirst();
    }

    public KCIssue getParentIssue() { return issue; }

    public String getObjectId() { return objectId; }
    public String getContentType() { return contentType; }
    public long getSize() { return size; }
    public void setStatus(Status status) { this.rawStatus = status.toInt(); }
    public String getContentPath() { return contentPath; }
    public void setContentPath(String contentPath) { this.contentPath = contentPath; }
}
