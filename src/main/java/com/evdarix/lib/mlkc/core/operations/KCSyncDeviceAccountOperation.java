/*
 * Sends the store account name to the backend. Once the call returns without throwing, it stores a
 * Result echoing that name. The backend's answer itself is discarded.
 */
package com.evdarix.lib.mlkc.core.operations;

import com.evdarix.lib.mlkc.session.OperationListener;
import com.evdarix.lib.mlkc.session.Session;

import org.json.JSONObject;

/** Links the device's store account to the signed-in member (member/sync-device). */
public class KCSyncDeviceAccountOperation extends Operation {

    public interface Listener extends OperationListener {
        void onAccountSyncStarted(KCSyncDeviceAccountOperation operation);

        void onAccountSyncFailed(KCSyncDeviceAccountOperation operation);

        void onAccountSyncFinished(KCSyncDeviceAccountOperation operation);
    }

    /**
     * Carries only the account name that was sent, exposed as the operation's result.
     */
    public static final class Result {
        public final String accountName;

        Result(String accountName) {
            this.accountName = accountName;
        }
    }

    private final String accountName;

    public KCSyncDeviceAccountOperation(Session session, String accountName) {
        super(session);
        this.accountName = accountName;
    }

    @Override
    protected void execute() throws Exception {
        JSONObject params = new JSONObject();
        Session.put(params, "store_account", accountName);
        session.call("member", "sync-device", params);
        // Assigned only after the call succeeds, so a failed sync leaves the result untouched.
        result = new Result(accountName);
    }

    @Override
    public void dispatch(OperationListener l, int event) {
        // Only listeners of this operation's own type are called; any other event code is ignored.
        if (l instanceof Listener) {
            Listener listener = (Listener) l;
            if (event == STARTED) {
                listener.onAccountSyncStarted(this);
            } else if (event == FINISHED) {
                listener.onAccountSyncFinished(this);
            } else if (event == FAILED) {
                listener.onAccountSyncFailed(this);
            }
        }
    }
}
