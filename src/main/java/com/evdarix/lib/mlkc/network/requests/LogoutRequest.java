/*
 * Backend call member/logout made through ApiRequest with the session; nothing in the answer is
 * used, so parse ignores the data and always returns a new empty Response.
 */
package com.evdarix.lib.mlkc.network.requests;

import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.session.Session;

/** Signs the current member out on the backend (member/logout). */
public class LogoutRequest extends ApiRequest<LogoutRequest, LogoutRequest.Response> {

    public static final class Response {
    }

    public LogoutRequest(Session session) {
        super(session, "member", "logout");
    }

    @Override
    protected Response parse(Object data) {
        return new Response();
    }
}
