/*
 * Lazily creates one shared long-style date formatter and serializes every call to it, because a
 * java.text.DateFormat keeps mutable state and must not be used by two threads at once.
 */
package com.evdarix.mlks.core.common;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats the dates shown in the kiosk (long date of the device's locale).
 */
public final class DateFormatter {

    private static DateFormatter instance;

    private final DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);

    public static synchronized DateFormatter getInstance() {
        if (instance == null) {
            instance = new DateFormatter();
        }
        return instance;
    }

    public synchronized String format(Date date) {
        return format.format(date);
    }
}
