/*
 * Refreshes stored data with one backend call. run notifies the session, calls service and method
 * with the params gathered through param, and passes the answer to store inside one transaction.
 * param returns the task so parameters can be chained before the task runs.
 */
package com.evdarix.lib.mlkc.core.sync;

import com.evdarix.lib.mlkc.core.operations.ModelMapper;
import com.evdarix.lib.mlkc.session.Session;

import io.realm.Realm;

import org.json.JSONObject;

/**
 * A refresh of member or configuration data: one backend call whose answer is stored in one
 * transaction. The session's sync listeners hear started, updated (data stored) and finished.
 */
public abstract class SyncTask implements Runnable {

    public interface Listener {
        void onStarted(SyncTask task);

        void onFinished(SyncTask task);

        void onUpdated(SyncTask task);
    }

    private final Session session;
    private final String service;
    private final String method;
    protected final JSONObject params = new JSONObject();

    protected SyncTask(Session session, String service, String method) {
        this.session = session;
        this.service = service;
        this.method = method;
    }

    public SyncTask param(String key, Object value) {
        Session.put(params, key, value);
        return this;
    }

    /** Stores the answer; runs inside the transaction. */
    protected abstract void store(Realm realm, Object data) throws Exception;

    @Override
    public void run() {
        // The first notice comes before the call; the second is sent only after the transaction
        // commits; the third is always sent. A failing call or store therefore ends without the
        // middle notice.
        session.notifySync(this, 0);
        try {
            final Object data = session.call(service, method, params);
            ModelMapper.inTransaction(new ModelMapper.Work() {
                @Override
                public void run(Realm realm) throws Exception {
                    store(realm, data);
                }
            });
            session.notifySync(this, 1);
        } catch (Exception ignored) {
            // A failed refresh leaves the store as it was; the listeners still hear its end.
        }
        session.notifySync(this, 2);
    }
}
