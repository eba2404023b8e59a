/*
 * Describes one backend call. A subclass names the service and method, fills params in its
 * constructor and implements parse. call sends the params through the session and returns what
 * parse gives. The callback is held here for whoever reports the outcome.
 */
package com.evdarix.lib.mlkc.network.base;

import com.evdarix.lib.mlkc.session.Session;

import org.json.JSONObject;

/**
 * A call to one backend service/method. Session.execute runs it on the worker and hands the
 * parsed response to the callback on the main thread.
 */
public abstract class ApiRequest<Req extends ApiRequest, Resp> {

    public interface Callback<Req extends ApiRequest, Resp> {
        void onSuccess(Req request, Resp response);

        void onFailure(Req request, Failure failure);
    }

    /** A refused or failed call: the backend's code, or -1 for a transport error. */
    public static class Failure extends Exception {
        public int code;
        public String message;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
            this.message = message;
        }
    }

    protected final Session session;
    protected final JSONObject params = new JSONObject();
    private final String service;
    private final String method;
    private Callback<Req, Resp> callback;

    protected ApiRequest(Session session, String service, String method) {
        this.session = session;
        this.service = service;
        this.method = method;
    }

    public void setCallback(Callback<Req, Resp> callback) {
        this.callback = callback;
    }

    public Callback<Req, Resp> getCallback() {
        return callback;
    }

    /** Sends the request on the calling thread (the worker) and returns the parsed response. */
    public Resp call() throws Failure {
        // A Failure from the session passes through unchanged.
        Object data = session.call(service, method, params);
        try {
            return parse(data);
        } catch (Exception e) {
            // Any parse exception, store errors included, becomes a Failure with code -1 and the
            // exception's text, so callers handle one exception type.
            throw new Failure(-1, e.toString());
        }
    }

    /** Turns the answer's "data" into the response; runs on the worker, may write the store. */
    protected abstract Resp parse(Object data) throws Exception;
}
