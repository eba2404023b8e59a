/*
 * Runs one unit of core work and reports its lifecycle through the session. run sends STARTED,
 * calls execute, and then finishes or fails. An operation that sets pending ends later, from a
 * callback, by calling finish or fail itself. Events go as ints to Session.notifyOperation, and
 * each subclass's dispatch turns them into calls on the listener types it supports.
 */
package com.evdarix.lib.mlkc.core.operations;

import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.session.OperationListener;
import com.evdarix.lib.mlkc.session.Session;

/**
 * A unit of core work run on the worker. The session tells each registered listener, on the main
 * thread, of its start, progress and end through the Listener types the listener implements.
 */
public abstract class Operation implements Runnable {

    /** Hears every operation; a failed one ends with onOperationFinished and a non-null getError(). */
    public interface Listener extends OperationListener {
        void onOperationStarted(Operation operation);

        void onOperationProgress(Operation operation);

        void onOperationFinished(Operation operation);
    }

    public static final int STARTED = 0;
    public static final int PROGRESS = 1;
    public static final int FINISHED = 2;
    public static final int FAILED = 3;

    protected final Session session;
    protected ApiRequest.Failure error;
    protected Object result;
    /** Set by an operation whose end comes later (from a callback) than execute(). */
    protected boolean pending;

    protected Operation(Session session) {
        this.session = session;
    }

    public ApiRequest.Failure getError() {
        return error;
    }

    public Object getResult() {
        return result;
    }

    /** The work; throws ApiRequest.Failure (or any exception) to fail. */
    protected abstract void execute() throws Exception;

    /** Calls this operation's own Listener methods on l (when l implements it). */
    public abstract void dispatch(OperationListener l, int event);

    @Override
    public void run() {
        notifyListeners(STARTED);
        try {
            execute();
            // When pending is set, no FINISHED is sent here; the listeners hear the end only
            // through a later finish or fail call.
            if (!pending) {
                finish();
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    protected void finish() {
        notifyListeners(FINISHED);
    }

    protected void fail(Exception e) {
        // A non-Failure exception is wrapped with code -1 and its toString text, so getError
        // always returns a Failure after fail.
        error = e instanceof ApiRequest.Failure ? (ApiRequest.Failure) e : new ApiRequest.Failure(-1, e.toString());
        notifyListeners(FAILED);
    }

    protected void notifyListeners(int event) {
        session.notifyOperation(this, event);
    }
}
