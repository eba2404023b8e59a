// Stand-in for Google Play services' InstanceIDListenerService (not served): a plain Service.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Starting the service stands for a token refresh.
 */
public abstract class InstanceIDListenerService extends Service
{
    public void onTokenRefresh()
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start, whatever its intent, counts as a token refresh here.
        onTokenRefresh();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
