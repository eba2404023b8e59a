/*
 * Runs one FetchIssuesRequest with no version id and keeps its answer as the operation's result.
 * No transaction is opened in this class.
 */
package com.evdarix.lib.mlkc.core.operations;

import com.evdarix.lib.mlkc.network.requests.FetchIssuesRequest;
import com.evdarix.lib.mlkc.session.OperationListener;
import com.evdarix.lib.mlkc.session.Session;

/** Fetches all the issues of the catalog (catalog/issues). */
public class KCFetchIssuesOperation extends Operation {

    public interface Listener extends OperationListener {
        void onFetchIssuesStarted(KCFetchIssuesOperation operation);

        void onFetchIssuesFailed(KCFetchIssuesOperation operation);

        void onFetchIssuesFinished(KCFetchIssuesOperation operation);
    }

    public KCFetchIssuesOperation(Session session) {
        super(session);
    }

    @Override
    protected void execute() throws Exception {
        // A null version id asks for the whole catalog rather than one version's issues.
        result = new FetchIssuesRequest(session, null).call();
    }

    @Override
    public void dispatch(OperationListener l, int event) {
        // Only listeners of this operation's own type are called; any other event code is ignored.
        if (l instanceof Listener) {
            Listener listener = (Listener) l;
            if (event == STARTED) {
                listener.onFetchIssuesStarted(this);
            } else if (event == FINISHED) {
                listener.onFetchIssuesFinished(this);
            } else if (event == FAILED) {
                listener.onFetchIssuesFailed(this);
            }
        }
    }
}
