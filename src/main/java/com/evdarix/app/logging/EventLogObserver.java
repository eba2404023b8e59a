/*
 * RxJava observer that writes each log event's tag and message to the Crashlytics log as two
 * separate entries. Subscription, completion and error signals are ignored.
 */
package com.evdarix.app.logging;

import com.crashlytics.android.Crashlytics;
import com.evdarix.foundation.log.LogEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Forwards log events to Crashlytics.
 */
public final class EventLogObserver implements Observer<LogEvent>
{
    @Override
    public void onNext(LogEvent value)
    {
        logEvent(value);
    }

    @Override
    public void onSubscribe(Disposable d)
    {
        // nothing ...
    }

    @Override
    public void onComplete()
    {
        // nothing ...
    }

    @Override
    public void onError(Throwable e)
    {
        // nothing ...
    }

    public void logEvent(LogEvent event)
    {
        Crashlytics.log(event.getTag());
        Crashlytics.log(event.getMessage());
    }
}
