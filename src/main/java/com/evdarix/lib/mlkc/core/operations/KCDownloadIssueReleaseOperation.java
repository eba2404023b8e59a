/*
 * Moves one release through its statuses in the database: DOWNLOADING while the archive is
 * fetched, then DOWNLOADED, then INSTALLING while it is unpacked, and finally AVAILABLE with the
 * content path set. Any failure resets the release to DOWNLOADABLE. A release that is already
 * downloaded skips straight to unpacking. pause and cancel can be called from other threads and
 * act on whichever task or unpacker is live at that moment, which is why those fields are
 * volatile.
 */
package com.evdarix.lib.mlkc.core.operations;

import android.net.Uri;

import com.evdarix.foundation.ArchiveUnpacker;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.network.tasks.DistributionTask;
import com.evdarix.lib.mlkc.network.tasks.DownloadTask;
import com.evdarix.lib.mlkc.session.OperationListener;
import com.evdarix.lib.mlkc.session.Session;

import io.realm.Realm;

import java.io.File;

/**
 * Downloads a release and installs it: distribution (the archive URL), download of the archive
 * under the app's files folder, unpacking into the release's content folder; the issue then
 * enters the library. Error codes: 42 free space short of the archive, 43 storage folder not
 * available, the backend's code otherwise (-42303: no further download of that issue).
 */
public class KCDownloadIssueReleaseOperation extends Operation {

    public interface Listener extends OperationListener {
        void onDownloadStarted(KCDownloadIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, boolean autostart);

        void onDownloadProgress(KCDownloadIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release,
                                long downloadedSize, long totalSize, boolean autostart);

        void onDownloadPaused(KCDownloadIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, boolean autostart);

        void onDownloadFailed(KCDownloadIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, boolean autostart);

        void onDownloadFinished(KCDownloadIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, boolean autostart);
    }

    /**
     * An event code for dispatch, used alongside the STARTED, PROGRESS, FINISHED and FAILED codes.
     */
    public static final int PAUSED = 4;

    private final KCIssueRelease release;
    private final KCIssue issue;
    private final boolean autostart;
    /**
     * Set once the download starts. It stays null before then, so an early pause does nothing.
     */
    private volatile DownloadTask task;
    private volatile ArchiveUnpacker unpacker;
    /**
     * Checked before the run starts and again after the task and the unpacker return. A cancel
     * either skips the work or ends it as a failure.
     */
    private volatile boolean cancelled;
    /**
     * Written by onProgress and read by dispatch to fill PROGRESS events.
     */
    private long downloadedSize;
    private long totalSize;
    /**
     * Time of the last reported progress, in milliseconds. It starts at 0, so the first update
     * always passes the throttle.
     */
    private long lastProgress;

    public KCDownloadIssueReleaseOperation(Session session, KCIssueRelease release, boolean autostart) {
        super(session);
        this.release = release;
        this.issue = release.getParentIssue();
        this.autostart = autostart;
    }

    /**
     * Only the download task is paused; the unpacker is not touched.
     */
    public void pause() {
        DownloadTask running = task;
        if (running != null) {
            running.pause();
        }
    }

    public void cancel() {
        // The flag is set first so that execute, seeing the task return false, reports a cancel
        // rather than a pause.
        cancelled = true;
        DownloadTask running = task;
        if (running != null) {
            running.cancel();
        }
        ArchiveUnpacker installer = unpacker;
        if (installer != null) {
            installer.cancel();
        }
    }

    @Override
    public void run() {
        if (!cancelled) {
            super.run();
        }
        // Also runs when the operation was cancelled before it started, so the session is told in
        // that case too.
        session.endDownload(this);
    }

    @Override
    protected void execute() throws Exception {
        File folder = session.getReleasesFolder();
        // The archive and the content folder share the release's object id. For id abc, they are
        // abc.tar.gz and the folder abc under the releases folder.
        File archive = new File(folder, release.getObjectId() + ".tar.gz");
        final File content = new File(folder, release.getObjectId());
        // Becomes true only once unpacking begins. Failures before that keep the partial archive,
        // whose length the space check subtracts on the next attempt.
        boolean installing = false;
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new ApiRequest.Failure(43, "storage folder not available: " + folder);
            }
            if (KCIssueRelease.getStatus(release) != KCIssueRelease.Status.DOWNLOADED) {
                // Only the bytes still missing must fit. Example: a 100 MB release with 60 MB
                // already on disk needs 40 MB free.
                if (release.getSize() - archive.length() > folder.getUsableSpace()) {
                    throw new ApiRequest.Failure(42, "not enough free space");
                }
                setStatus(KCIssueRelease.Status.DOWNLOADING);
                String url = new DistributionTask(session, issue, release).run();
                task = new DownloadTask(session, issue, release, url, archive, this);
                // A false return means the task stopped early. The cancelled flag tells a cancel
                // apart from a pause.
                if (!task.run()) {
                    if (cancelled) {
                        throw new ApiRequest.Failure(-2, "download cancelled");
                    }
                    setStatus(KCIssueRelease.Status.PAUSED);
                    pending = true;
                    notifyListeners(PAUSED);
                    // Returning without throwing bypasses the catch block, so the release stays
                    // PAUSED instead of being reset to DOWNLOADABLE.
                    return;
                }
                setStatus(KCIssueRelease.Status.DOWNLOADED);
            }
            installing = true;
            setStatus(KCIssueRelease.Status.INSTALLING);
            // The archive is unpacked with a Session that holds no key or IV.
            unpacker = new ArchiveUnpacker(new com.evdarix.foundation.Session(null, null), archive);
            // A null result and a cancel during unpacking both end as the same -2 failure. Because
            // installing is already true, that failure triggers cleanup.
            if (unpacker.unpack(Uri.fromFile(content)) == null || cancelled) {
                throw new ApiRequest.Failure(-2, "install cancelled");
            }
            // The archive is deleted only after unpacking succeeds and before the database records
            // the content path.
            archive.delete();
            // The content path, the AVAILABLE status and the library flag are written in one
            // transaction.
            ModelMapper.inTransaction(new ModelMapper.Work() {
                @Override
                public void run(Realm realm) {
                    release.setContentPath(content.getAbsolutePath());
                    release.setStatus(KCIssueRelease.Status.AVAILABLE);
                    issue.setInLibrary(true);
                }
            });
        } catch (Exception e) {
            if (installing) {
                // An archive that can't be installed is fetched again next time.
                archive.delete();
                Session.delete(content);
            }
            // Every failure, a cancel included, leaves the release DOWNLOADABLE before the
            // exception is rethrown.
            setStatus(KCIssueRelease.Status.DOWNLOADABLE);
            throw e;
        }
    }

    /** Progress of the download task; listeners hear it at most four times a second (returns true then). */
    public boolean onProgress(long downloaded, long total) {
        // The sizes are stored on every call, so the next PROGRESS event carries the latest values
        // even when this call is skipped.
        downloadedSize = downloaded;
        totalSize = total;
        long now = System.currentTimeMillis();
        // The completing update, where downloaded equals total, is always reported. Example: calls
        // 100 ms and 200 ms after the last event are dropped unless they complete the download.
        if (now - lastProgress < 250 && downloaded != total) {
            return false;
        }
        lastProgress = now;
        notifyListeners(PROGRESS);
        return true;
    }

    /**
     * Each status change is committed in its own transaction.
     */
    private void setStatus(final KCIssueRelease.Status status) throws Exception {
        ModelMapper.inTransaction(new ModelMapper.Work() {
            @Override
            public void run(Realm realm) {
                release.setStatus(status);
            }
        });
    }

    @Override
    public void dispatch(OperationListener l, int event) {
        // Listeners of other types are ignored, and unknown event codes are dropped.
        if (l instanceof Listener) {
            Listener listener = (Listener) l;
            if (event == STARTED) {
                listener.onDownloadStarted(this, issue, release, autostart);
            } else if (event == PROGRESS) {
                listener.onDownloadProgress(this, issue, release, downloadedSize, totalSize, autostart);
            } else if (event == PAUSED) {
                listener.onDownloadPaused(this, issue, release, autostart);
            } else if (event == FINISHED) {
                listener.onDownloadFinished(this, issue, release, autostart);
            } else if (event == FAILED) {
                listener.onDownloadFailed(this, issue, release, autostart);
            }
        }
    }
}
