/*
 * Logs each event whose type name ends in _DOWNLOAD, that is, starting, pausing, finishing and
 * failing a download, together with its parameters, through the base's log helper.
 */
package com.evdarix.mlks.core.events.observers;

import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.events.AppEvent;

/**
 * Logs the download events.
 */
public class DownloadEventObserver extends EventObserver {

    private static final String TAG = DownloadEventObserver.class.getSimpleName();

    public DownloadEventObserver(KioskActivity activity) {
        super(activity);
    }

    @Override
    public void onNext(AppEvent event) {
        if (event.getType().name().endsWith("_DOWNLOAD")) {
            log(TAG, event);
        }
    }
}
