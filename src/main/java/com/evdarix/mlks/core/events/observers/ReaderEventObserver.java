/*
 * Logs every READER_ event, and CORE_PRESENT_READER by explicit type check because its name lacks
 * that prefix, so opening the reader and moving within it end up under one log tag.
 */
package com.evdarix.mlks.core.events.observers;

import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.events.AppEvent;

/**
 * Logs the reader's events (reader opened, pages, articles, boxes).
 */
public class ReaderEventObserver extends EventObserver {

    private static final String TAG = ReaderEventObserver.class.getSimpleName();

    public ReaderEventObserver(KioskActivity activity) {
        super(activity);
    }

    @Override
    public void onNext(AppEvent event) {
        if (event.getType().name().startsWith("READER_") || event.getType() == AppEvent.EventType.CORE_PRESENT_READER) {
            log(TAG, event);
        }
    }
}
