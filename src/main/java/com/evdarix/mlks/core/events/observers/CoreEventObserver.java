/*
 * Logs every event whose type name starts with APP_, KIOSK_ or LIBRARY_, under its own class tag;
 * it uses no activity, so it passes null to the base.
 */
package com.evdarix.mlks.core.events.observers;

import com.evdarix.mlks.core.events.AppEvent;

/**
 * Logs the app's life cycle, kiosk and library events.
 */
public class CoreEventObserver extends EventObserver {

    private static final String TAG = CoreEventObserver.class.getSimpleName();

    public CoreEventObserver() {
        super(null);
    }

    @Override
    public void onNext(AppEvent event) {
        String name = event.getType().name();
        if (name.startsWith("APP_") || name.startsWith("KIOSK_") || name.startsWith("LIBRARY_")) {
            log(TAG, event);
        }
    }
}
