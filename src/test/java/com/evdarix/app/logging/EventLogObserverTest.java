/*
 * Sends one warning through Logger and checks that it reaches Android's log under its own tag at
 * WARN level, and that it also reaches the Crashlytics tag as two lines: the tag first, then the
 * message.
 */
package com.evdarix.app.logging;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evdarix.foundation.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventLogObserverTest {

    @Test
    public void loggerEventReachesCrashlyticsAsTagThenMessage() {
        Logger.warn("Reader", "page 3 opened");

        assertEquals(Log.WARN, ShadowLog.getLogsForTag("Reader").get(0).type);
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(Crashlytics.TAG);
        // Reading from the end of the list skips anything logged under the Crashlytics tag before
        // this call, so only the final pair must be the tag followed by the message.
        assertEquals("Reader", lines.get(lines.size() - 2).msg);
        assertEquals("page 3 opened", lines.get(lines.size() - 1).msg);
    }
}
