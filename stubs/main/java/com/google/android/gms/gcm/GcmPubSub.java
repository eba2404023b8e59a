// Stand-in for Google Play services' GcmPubSub (not served): a subscription is only logged.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class GcmPubSub
{
    private static final GcmPubSub instance = new GcmPubSub();

    public static GcmPubSub getInstance(Context context)
    {
        return instance;
    }

    public void subscribe(String token, String topic, Bundle extras) throws IOException
    {
        // This only logs; the real call subscribes on the server and can throw IOException.
        Log.i("GcmPubSub", "subscribe " + token + " to " + topic);
    }
}
