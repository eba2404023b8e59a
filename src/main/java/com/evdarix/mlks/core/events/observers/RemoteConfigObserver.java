/*
 * On every event, whatever its type, copies each key of the session's configuration JSON into the
 * settings' remote config map. Existing values are overwritten and keys the JSON lacks are left
 * untouched.
 */
package com.evdarix.mlks.core.events.observers;

import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.events.AppEvent;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Applies the remote configuration the session fetched to the settings' remote config values,
 * at each app event.
 */
public class RemoteConfigObserver extends EventObserver {

    public RemoteConfigObserver(KioskActivity activity) {
        super(activity);
    }

    @Override
    public void onNext(AppEvent event) {
        JSONObject configuration = activity.getSession().getConfiguration();
        Map<String, Object> values = activity.getAppConfig().getRemoteConfig();
        for (Iterator<String> keys = configuration.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // opt returns the raw JSON value, so nested objects and arrays are stored as
            // JSONObject or JSONArray.
            values.put(key, configuration.opt(key));
        }
    }
}
