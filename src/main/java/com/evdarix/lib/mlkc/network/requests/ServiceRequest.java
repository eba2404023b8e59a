/*
 * Generic backend call of any service and method named at construction; callers fill the params
 * through setParam, and parse ignores whatever data comes back.
 */
package com.evdarix.lib.mlkc.network.requests;

import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.session.Session;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/** A plain call of any service/method with the given params. */
public class ServiceRequest extends ApiRequest<ServiceRequest, ServiceRequest.Response> {

    public static final class Response {
    }

    public ServiceRequest(Session session, String service, String method) {
        super(session, service, method);
    }

    /**
     * Maps and collections are wrapped into a JSONObject or JSONArray so they go out as nested
     * JSON; every other value is stored as given.
     */
    public void setParam(String key, Object value) {
        Session.put(params, key, value instanceof Map || value instanceof Collection ? JSONObject.wrap(value) : value);
    }

    @Override
    protected Response parse(Object data) {
        return new Response();
    }
}
