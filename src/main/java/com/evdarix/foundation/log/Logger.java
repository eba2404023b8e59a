/*
 * A static logging facade. Every level writes to android.util.Log first and then pushes a LogEvent
 * through one shared subject, so every subscriber sees messages from all threads. Each
 * two-argument form delegates with a null Throwable.
 */
package com.evdarix.foundation.log;

import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Logs to android.util.Log and publishes each message as a LogEvent to the subscribers.
 */
public final class Logger
{
    /**
     * PublishSubject delivers only the events emitted after an observer subscribes, so earlier
     * messages are never replayed. toSerialized lets onNext be called from several threads at once
     * without overlapping deliveries.
     */
    private static final Subject<LogEvent> events = PublishSubject.<LogEvent>create().toSerialized();

    private Logger()
    {
    }

    /**
     * Subscriptions are never removed here. The Disposable the observer receives in onSubscribe is
     * the only way to stop its events.
     */
    public static void subscribe(Observer<LogEvent> observer)
    {
        events.subscribe(observer);
    }

    public static void debug(String tag, String message)
    {
        debug(tag, message, null);
    }

    public static void debug(String tag, String message, Throwable t)
    {
        Log.d(tag, message, t);
        events.onNext(new LogEvent(tag, message));
    }

    public static void info(String tag, String message)
    {
        info(tag, message, null);
    }

    public static void info(String tag, String message, Throwable t)
    {
        Log.i(tag, message, t);
        events.onNext(new LogEvent(tag, message));
    }

    public static void warn(String tag, String message)
    {
        warn(tag, message, null);
    }

    public static void warn(String tag, String message, Throwable t)
    {
        Log.w(tag, message, t);
        events.onNext(new LogEvent(tag, message));
    }

    public static void error(String tag, String message)
    {
        error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable t)
    {
        Log.e(tag, message, t);
        events.onNext(new LogEvent(tag, message));
    }
}
