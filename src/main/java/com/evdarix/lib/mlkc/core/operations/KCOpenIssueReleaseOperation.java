/*
 * Does no network work. It only checks on disk that the release's content folder holds a readable
 * manifest.xml and fails with code -3 otherwise. The issue and release are passed to every
 * listener event.
 */
package com.evdarix.lib.mlkc.core.operations;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.session.OperationListener;
import com.evdarix.lib.mlkc.session.Session;

import java.io.File;

/** Checks that an installed release's content can be read; its listeners then open it. */
public class KCOpenIssueReleaseOperation extends Operation {

    public interface Listener extends OperationListener {
        void onOpenReleaseStarted(KCOpenIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release);

        void onOpenReleaseFailed(KCOpenIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release);

        void onOpenReleaseFinished(KCOpenIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release);
    }

    private final KCIssue issue;
    private final KCIssueRelease release;

    public KCOpenIssueReleaseOperation(Session session, KCIssue issue, KCIssueRelease release) {
        super(session);
        this.issue = issue;
        this.release = release;
    }

    @Override
    protected void execute() throws Exception {
        String path = release.getContentPath();
        // A null path and an unreadable manifest produce the same failure. For a null path, the
        // message ends in "null".
        if (path == null || !new File(path, "manifest.xml").canRead()) {
            throw new ApiRequest.Failure(-3, "release content can't be read: " + path);
        }
    }

    @Override
    public void dispatch(OperationListener l, int event) {
        // Only listeners of this operation's own type are called; any other event code is ignored.
        if (l instanceof Listener) {
            Listener listener = (Listener) l;
            if (event == STARTED) {
                listener.onOpenReleaseStarted(this, issue, release);
            } else if (event == FINISHED) {
                listener.onOpenReleaseFinished(this, issue, release);
            } else if (event == FAILED) {
                listener.onOpenReleaseFailed(this, issue, release);
            }
        }
    }
}
