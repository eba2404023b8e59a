// Stand-in for Google Play services' InstanceID (not served): a token made from sender id and device.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class InstanceID
{
    private final Context context;

    private InstanceID(Context context)
    {
        this.context = context;
    }

    public static InstanceID getInstance(Context context)
    {
        return new InstanceID(context.getApplicationContext());
    }

    /** The same sender id, scope and device give the same token. */
    public String getToken(String senderId, String scope, Bundle extras) throws IOException
    {
        if (senderId == null || senderId.isEmpty())
        {
            throw new IOException("MISSING_SENDER");
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = senderId + "|" + scope + "|" + device + "|" + context.getPackageName();
        // This stub makes the token locally as a name-based UUID of the seed, while Play services
        // gets it from its server.
        return UUID.nameUUIDFromBytes(seed.getBytes("UTF-8")).toString();
    }
}
