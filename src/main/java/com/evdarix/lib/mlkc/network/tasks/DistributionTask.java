/*
 * Asks the backend, through Session.call on the calling thread, to distribute one release of an
 * issue, then turns the answer into an absolute archive URL. Task listeners registered with the
 * session hear started, failed or completed on the main thread. Each event is posted through the
 * main handler, so listeners hear them in the order run sends them. The task keeps only the
 * session, issue and release it was built with.
 */
package com.evdarix.lib.mlkc.network.tasks;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.session.Session;

import org.json.JSONObject;

/** Asks the backend to hand out a release to this device and member; answers its archive URL. */
public class DistributionTask {

    public interface Listener {
        void onDistributionStarted(DistributionTask task, KCIssue issue, KCIssueRelease release);

        void onDistributionFailed(DistributionTask task, KCIssue issue, KCIssueRelease release);

        void onDistributionCompleted(DistributionTask task, KCIssue issue, KCIssueRelease release);
    }

    private final Session session;
    private final KCIssue issue;
    private final KCIssueRelease release;

    public DistributionTask(Session session, KCIssue issue, KCIssueRelease release) {
        this.session = session;
        this.issue = issue;
        this.release = release;
    }

    /** Runs on the calling thread; returns the archive URL. */
    public String run() throws ApiRequest.Failure {
        // Posted before the backend call, so listeners always hear started before any outcome.
        notifyListeners(0);
        try {
            JSONObject params = new JSONObject();
            Session.put(params, "issue", issue.getObjectId());
            Session.put(params, "release", release.getObjectId());
            Object data = session.call("release", "distribution", params);
            // Anything but a JSON object, or an object without a url, gives null and so ends in a
            // failure.
            String url = data instanceof JSONObject ? ((JSONObject) data).optString("url", null) : null;
            if (url == null) {
                // Thrown inside the try, so the catch below also reports a missing URL to
                // listeners as failed.
                throw new ApiRequest.Failure(-1, "no archive URL");
            }
            notifyListeners(2);
            // A relative answer is joined to the API base: "files/a.tar.gz" becomes the API URL
            // plus "/files/a.tar.gz". An answer holding "://" is returned unchanged.
            return url.contains("://") ? url : session.getSettings().getApiUrl() + "/" + url;
        } catch (ApiRequest.Failure f) {
            notifyListeners(1);
            throw f;
        }
    }

    /** event: 0 started, 1 failed, 2 completed; told on the main thread. */
    private void notifyListeners(final int event) {
        session.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper. The copy-on-write list lets listeners be added
                // meanwhile, and only objects implementing this Listener are called.
                for (Object l : session.getTaskListeners()) {
                    if (l instanceof Listener) {
                        Listener listener = (Listener) l;
                        if (event == 0) {
                            listener.onDistributionStarted(DistributionTask.this, issue, release);
                        } else if (event == 1) {
                            listener.onDistributionFailed(DistributionTask.this, issue, release);
                        } else {
                            listener.onDistributionCompleted(DistributionTask.this, issue, release);
                        }
                    }
                }
            }
        });
    }
}
