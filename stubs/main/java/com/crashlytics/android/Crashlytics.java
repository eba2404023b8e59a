// Stand-in for the Crashlytics kit (not served): log lines go to logcat.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
    public static final String TAG = "CrashlyticsCore";

    public static void log(String message)
    {
        // Goes to logcat only, while the real kit keeps the line for its crash reports.
        Log.i(TAG, String.valueOf(message));
    }
}
