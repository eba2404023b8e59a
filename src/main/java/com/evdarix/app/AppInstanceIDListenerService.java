/*
 * Reacts to an instance ID token refresh by starting AppRegistrationIntentService ten seconds
 * later, which fetches and registers the new token.
 */
package com.evdarix.app;

import android.content.Intent;
import android.os.Handler;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.evdarix.foundation.log.Logger;

/**
 * InstanceID listener service.
 */
public class AppInstanceIDListenerService extends InstanceIDListenerService
{
    //
    // Static
    //
    private static final String TAG = AppInstanceIDListenerService.class.getSimpleName();

    //
    // Overrides
    //

    @Override
    public void onTokenRefresh()
    {
        Logger.debug(TAG, "onTokenRefresh()");
        // The runnable runs after 10000 ms on the looper of the thread that called onTokenRefresh.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                Intent intent = new Intent(AppInstanceIDListenerService.this, AppRegistrationIntentService.class);
                startService(intent);
            }
        }, 10000);
    }
}
