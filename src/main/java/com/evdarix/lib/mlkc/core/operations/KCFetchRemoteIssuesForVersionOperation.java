/*
 * Requests one version's issues and reports the outcome through two channels: to the caller's
 * ApiRequest.Callback through session.answer, and to operation listeners through dispatch. The
 * finally block clears the session's fetching mark for the version whatever happens, so a later
 * fetch of that version can start.
 */
package com.evdarix.lib.mlkc.core.operations;

import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.network.requests.FetchIssuesRequest;
import com.evdarix.lib.mlkc.session.OperationListener;
import com.evdarix.lib.mlkc.session.Session;

/** Fetches the issues of one version; the session keeps the version's fetching state. */
public class KCFetchRemoteIssuesForVersionOperation extends Operation {

    public interface Listener extends OperationListener {
        void onFetchRemoteIssuesStarted(KCFetchRemoteIssuesForVersionOperation operation);

        void onFetchRemoteIssuesFinished(KCFetchRemoteIssuesForVersionOperation operation);

        void onFetchRemoteIssuesFailed(KCFetchRemoteIssuesForVersionOperation operation);
    }

    private final String versionObjectId;
    private final ApiRequest.Callback callback;

    public KCFetchRemoteIssuesForVersionOperation(Session session, String versionObjectId, ApiRequest.Callback callback) {
        super(session);
        this.versionObjectId = versionObjectId;
        this.callback = callback;
    }

    @Override
    protected void execute() throws Exception {
        FetchIssuesRequest request = new FetchIssuesRequest(session, versionObjectId);
        try {
            // On success the answer is kept as the operation's result before the callback receives
            // it.
            result = request.call();
            session.answer(request, callback, result, null);
        } catch (ApiRequest.Failure failure) {
            session.answer(request, callback, null, failure);
            // Rethrown so the failure also leaves execute, in addition to being sent to the
            // callback.
            throw failure;
        } finally {
            session.endFetch(versionObjectId);
        }
    }

    @Override
    public void dispatch(OperationListener l, int event) {
        if (l instanceof Listener) {
            Listener listener = (Listener) l;
            if (event == STARTED) {
                listener.onFetchRemoteIssuesStarted(this);
            } else if (event == FINISHED) {
                listener.onFetchRemoteIssuesFinished(this);
            } else if (event == FAILED) {
                listener.onFetchRemoteIssuesFailed(this);
            }
        }
    }
}
