/*
 * Base for the app event observers. It implements the RxJava Observer with empty subscribe, error
 * and completion handlers, so subclasses only decide in onNext which events to act on. It keeps
 * the activity a subclass passes in, and it provides a shared log helper that writes the type name
 * followed by key=value pairs, with model objects shortened to their identifiers.
 */
package com.evdarix.mlks.core.events.observers;

import com.evdarix.foundation.log.Logger;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.events.AppEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Map;

/**
 * Base of the app event observers: handles each event, ignores the stream's other signals.
 */
abstract class EventObserver implements Observer<AppEvent> {

    protected final KioskActivity activity;

    EventObserver(KioskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }

    /** Logs the event with its parameters, model objects by their ids. */
    static void log(String tag, AppEvent event) {
        // Worked example: a CORE_START_DOWNLOAD event whose params hold an issue under the key
        // issue is logged as CORE_START_DOWNLOAD issue=issue <mid> (<name>); a null map logs the
        // type name alone.
        StringBuilder text = new StringBuilder(event.getType().name());
        if (event.getParams() != null) {
            for (Map.Entry<String, Object> e : event.getParams().entrySet()) {
                text.append(' ').append(e.getKey()).append('=').append(describe(e.getValue()));
            }
        }
        Logger.info(tag, text.toString());
    }

    private static String describe(Object value) {
        // The checks run in a fixed order and the first matching type wins; any other value, null
        // included, goes through String.valueOf.
        if (value instanceof KCIssue) return "issue " + ((KCIssue) value).getMid() + " (" + ((KCIssue) value).getName() + ")";
        if (value instanceof KCIssueRelease) return "release " + ((KCIssueRelease) value).getObjectId();
        if (value instanceof KCTerm) return "term " + ((KCTerm) value).getMid();
        if (value instanceof KCTitle) return "title " + ((KCTitle) value).getMid();
        if (value instanceof KCCategory) return "category " + ((KCCategory) value).getMid();
        return String.valueOf(value);
    }
}
