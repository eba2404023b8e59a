/*
 * Builds one ServiceRequest for the push tags service, fills it from the session's device id and
 * the given tags, flags, environment and channel, and hands it to the session to execute. Nothing
 * is returned and no state is kept. The callback's only effect is a log line.
 */
package com.evdarix.mlks.util;

import com.evdarix.foundation.log.Logger;
import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.network.requests.ServiceRequest;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.mlks.config.AppSettings;

import java.util.Set;

/**
 * Sends the device's push tags to the backend.
 */
public final class PushHelper {

    private static final String TAG = PushHelper.class.getSimpleName();

    public static void updatePushTags(Session session, AppSettings settings, Set<String> tags, boolean offlineMode,
                                      boolean wifiOnly, String environment, String channel) {
        ServiceRequest request = new ServiceRequest(session, "push", "tags");
        request.setParam("device_id", session.getDeviceIdProvider().getDeviceId(session));
        request.setParam("tags", tags);
        request.setParam("offline_mode", offlineMode);
        request.setParam("wifi_only", wifiOnly);
        request.setParam("environment", environment);
        request.setParam("channel", channel);
        // A failure is logged with its code and message and is not retried.
        request.setCallback(new ApiRequest.Callback<ServiceRequest, ServiceRequest.Response>() {
            @Override
            public void onSuccess(ServiceRequest sent, ServiceRequest.Response result) {
                Logger.info(TAG, "Push tags sent");
            }

            @Override
            public void onFailure(ServiceRequest failed, ApiRequest.Failure error) {
                Logger.warn(TAG, "Push tags not sent: " + error.code + " " + error.message);
            }
        });
        session.execute(request);
    }
}
