/*
 * Streams a release archive from a URL into a file on the calling thread. When the file already
 * holds bytes and the server answers with a partial response, the download resumes from them.
 * Another thread stops the loop through pause or cancel; run then returns false, keeping the
 * partial file on pause and deleting it on cancel. Progress goes through the download operation
 * first, and listeners hear it only when the operation agrees. Every event reaches the session's
 * task listeners on the main thread, in the order it was posted.
 */
package com.evdarix.lib.mlkc.network.tasks;

import com.evdarix.lib.mlkc.core.operations.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET of a release archive into a file, with progress; a paused download keeps its part
 * and resumes from it (when the server accepts a range), a cancelled one deletes it.
 */
public class DownloadTask {

    public interface Listener {
        void onDownloadStarted(DownloadTask download, KCIssue issue, KCIssueRelease release, boolean isError);

        void onDownloadCompleted(DownloadTask download, KCIssue issue, KCIssueRelease release, boolean isError);

        void onDownloadProgress(DownloadTask download, KCIssue issue, KCIssueRelease release,
                                long bytesDownloaded, long bytesTotal, boolean isConnectionValid);

        void onDownloadFailed(DownloadTask download, KCIssue issue, KCIssueRelease release, boolean isError);

        void onDownloadCancelled(DownloadTask download, KCIssue issue, KCIssueRelease release, boolean isError);
    }

    /**
     * Event codes for notifyListeners; any value not matched earlier there is treated as
     * cancelled.
     */
    private static final int STARTED = 0, COMPLETED = 1, PROGRESS = 2, FAILED = 3, CANCELLED = 4;

    private final Session session;
    private final KCIssue issue;
    private final KCIssueRelease release;
    private final String url;
    private final File file;
    private final KCDownloadIssueReleaseOperation operation;
    /** 0 running, 1 pause, 2 cancel. */
    private volatile int stop;

    public DownloadTask(Session session, KCIssue issue, KCIssueRelease release, String url, File file,
                        KCDownloadIssueReleaseOperation operation) {
        this.session = session;
        this.issue = issue;
        this.release = release;
        this.url = url;
        this.file = file;
        this.operation = operation;
    }

    public void pause() {
        // The field is volatile so the loop in run sees it from another thread. It is read before
        // each buffer, so the download stops after at most one more 16 KB read.
        stop = 1;
    }

    public void cancel() {
        // Whichever of pause or cancel is called last wins. The value seen after the loop decides
        // whether the file is deleted.
        stop = 2;
    }

    /** Downloads on the calling thread; false when paused or cancelled. */
    public boolean run() throws ApiRequest.Failure {
        notifyListeners(STARTED, 0, 0);
        HttpURLConnection connection = null;
        try {
            // The existing file length is the resume point; a missing file gives 0 and a full
            // request.
            long done = file.length();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (done > 0) {
                // Example: 1000 bytes already on disk sends "bytes=1000-".
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            // Error statuses become a Failure carrying the HTTP code, which the catch below
            // reports as failed.
            if (code >= 400) {
                throw new ApiRequest.Failure(code, "HTTP " + code);
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                // Any success other than 206 carries the whole archive. Counting restarts and the
                // file is opened without append, so the old part is overwritten.
                done = 0;
            }
            long length = connection.getContentLength();
            // With 1000 bytes kept and a 206 of 4000 bytes, the total is 5000. Without a
            // Content-Length (-1), the release's stored size is used.
            long total = length >= 0 ? done + length : release.getSize();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file, done > 0);
            byte[] buffer = new byte[16384];
            // The stop flag is checked before each read, so a pause or cancel ends the loop
            // without reading further; end of stream also ends it.
            for (int n; stop == 0 && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // Listeners hear progress only when the operation's onProgress returns true.
                if (operation.onProgress(done, total)) {
                    notifyListeners(PROGRESS, done, total);
                }
            }
            out.close();
            in.close();
        } catch (Exception e) {
            notifyListeners(FAILED, 0, 0);
            // A Failure keeps its code; any other exception becomes code -1 with its text.
            throw e instanceof ApiRequest.Failure ? (ApiRequest.Failure) e : new ApiRequest.Failure(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only without an exception. A pause leaves the partial file on disk for the next
        // run and tells no listener.
        if (stop == 2) {
            file.delete();
            notifyListeners(CANCELLED, 0, 0);
        } else if (stop == 0) {
            notifyListeners(COMPLETED, 0, 0);
        }
        return stop == 0;
    }

    /** Tells the task listeners on the main thread. */
    private void notifyListeners(final int event, final long done, final long total) {
        session.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only objects implementing this Listener are called; isError is true only for
                // failures.
                for (Object l : session.getTaskListeners()) {
                    if (l instanceof Listener) {
                        Listener listener = (Listener) l;
                        if (event == STARTED) {
                            listener.onDownloadStarted(DownloadTask.this, issue, release, false);
                        } else if (event == COMPLETED) {
                            listener.onDownloadCompleted(DownloadTask.this, issue, release, false);
                        } else if (event == PROGRESS) {
                            listener.onDownloadProgress(DownloadTask.this, issue, release, done, total, true);
                        } else if (event == FAILED) {
                            listener.onDownloadFailed(DownloadTask.this, issue, release, true);
                        } else {
                            listener.onDownloadCancelled(DownloadTask.this, issue, release, false);
                        }
                    }
                }
            }
        });
    }
}
