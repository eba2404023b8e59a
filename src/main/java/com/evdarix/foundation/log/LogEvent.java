/*
 * An immutable value that pairs a log tag with its message. The Throwable passed to Logger is not
 * kept here.
 */
package com.evdarix.foundation.log;

/**
 * One Logger call: its tag and message.
 */
public class LogEvent
{
    private final String tag;
    private final String message;

    public LogEvent(String tag, String message)
    {
        this.tag = tag;
        this.message = message;
    }

    public String getTag()
    {
        return tag;
    }

    public String getMessage()
    {
        return message;
    }
}
