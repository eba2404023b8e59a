/*
 * Fans out one session's download and distribution task callbacks to the listeners registered for
 * each release. One instance is kept per session; it subscribes itself to that session's task
 * events and keeps a map from release objectId to listeners. Each callback looks up the listeners
 * of the event's release and forwards the same call to each of them.
 */
package com.evdarix.mlks.core.data.downloads;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.network.tasks.DistributionTask;
import com.evdarix.lib.mlkc.network.tasks.DownloadTask;
import com.evdarix.lib.mlkc.session.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relays the download and distribution events of a release to the listeners registered for it.
 */
public final class ReleaseManager implements DownloadTask.Listener, DistributionTask.Listener {

    /**
     * Shared instance, replaced whenever getInstance is asked for a different session.
     */
    private static ReleaseManager instance;

    private final Session session;
    /** Listeners by release objectId. */
    private final Map<String, List<Object>> listeners = new HashMap<>();

    private ReleaseManager(Session session) {
        this.session = session;
        // This subscription is what makes the callbacks below fire; a manager built for a new
        // session subscribes to that session.
        session.addTaskListener(this);
    }

    public static synchronized ReleaseManager getInstance(Session session) {
        // Asking with another session builds a fresh manager with an empty map, so listeners
        // registered on the previous manager are no longer reachable through getInstance.
        if (instance == null || instance.session != session) {
            instance = new ReleaseManager(session);
        }
        return instance;
    }

    /** The listener hears the tasks of that release (nothing when the release is null). */
    public <L extends DownloadTask.Listener & DistributionTask.Listener> void register(KCIssue issue, KCIssueRelease release, L listener) {
        if (release == null) {
            return;
        }
        // The type bound on L guarantees that every object stored here implements both listener
        // interfaces, so the casts in the callbacks below hold for anything added through
        // register.
        List<Object> list = listeners.get(release.getObjectId());
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(release.getObjectId(), list);
        }
        // Registering the same listener twice for a release keeps it once, so it hears each event
        // once.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** The listener hears no release any more. */
    public void unregister(Object listener) {
        // Releases whose list becomes empty keep their map entry; of() then returns an empty copy
        // for them.
        for (List<Object> list : listeners.values()) {
            list.remove(listener);
        }
    }

    private List<Object> of(KCIssueRelease release) {
        List<Object> list = release != null ? listeners.get(release.getObjectId()) : null;
        // The loops iterate over a copy, so a listener that registers or unregisters while being
        // called does not disturb the iteration; a null release, or one with no listeners, yields
        // an empty list.
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    @Override
    public void onDownloadStarted(DownloadTask download, KCIssue issue, KCIssueRelease release, boolean isError) {
        // Only the listeners of the event's release are called, in the order they registered.
        for (Object l : of(release)) ((DownloadTask.Listener) l).onDownloadStarted(download, issue, release, isError);
    }

    @Override
    public void onDownloadCompleted(DownloadTask download, KCIssue issue, KCIssueRelease release, boolean isError) {
        for (Object l : of(release)) ((DownloadTask.Listener) l).onDownloadCompleted(download, issue, release, isError);
    }

    @Override
    public void onDownloadProgress(DownloadTask download, KCIssue issue, KCIssueRelease release, long bytesDownloaded, long bytesTotal, boolean isConnectionValid) {
        for (Object l : of(release)) ((DownloadTask.Listener) l).onDownloadProgress(download, issue, release, bytesDownloaded, bytesTotal, isConnectionValid);
    }

    @Override
    public void onDownloadFailed(DownloadTask download, KCIssue issue, KCIssueRelease release, boolean isError) {
        for (Object l : of(release)) ((DownloadTask.Listener) l).onDownloadFailed(download, issue, release, isError);
    }

    @Override
    public void onDownloadCancelled(DownloadTask download, KCIssue issue, KCIssueRelease release, boolean isError) {
        for (Object l : of(release)) ((DownloadTask.Listener) l).onDownloadCancelled(download, issue, release, isError);
    }

    @Override
    public void onDistributionStarted(DistributionTask task, KCIssue issue, KCIssueRelease release) {
        for (Object l : of(release)) ((DistributionTask.Listener) l).onDistributionStarted(task, issue, release);
    }

    @Override
    public void onDistributionFailed(DistributionTask task, KCIssue issue, KCIssueRelease release) {
        for (Object l : of(release)) ((DistributionTask.Listener) l).onDistributionFailed(task, issue, release);
    }

    @Override
    public void onDistributionCompleted(DistributionTask task, KCIssue issue, KCIssueRelease release) {
        for (Object l : of(release)) ((DistributionTask.Listener) l).onDistributionCompleted(task, issue, release);
    }
}
