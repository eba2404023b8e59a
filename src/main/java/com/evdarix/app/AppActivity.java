/*
 * Shows a message carried by the launching intent, or by a later one, in a confirm dialog titled
 * with the app's display name. It also supplies AppConfig as the kiosk settings.
 */
package com.evdarix.app;

import android.content.Intent;
import android.os.Bundle;

import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;

/**
 * The app's kiosk screen. A push notification opens it with KIOSK_DISPLAY_MESSAGE, shown in a
 * dialog.
 */
public class AppActivity extends KioskActivity
{
    private static final String EXTRA_DISPLAY_MESSAGE = "KIOSK_DISPLAY_MESSAGE";

    @Override
    public AppSettings createConfig()
    {
        return new AppConfig();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A recreated activity still holds the same intent. This check keeps the message from
        // appearing again, for example after a rotation.
        if (savedInstanceState == null)
        {
            showDisplayMessage(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // getIntent() still returns the first intent here, so the new one is passed in directly.
        showDisplayMessage(intent);
    }

    private void showDisplayMessage(Intent intent)
    {
        String message = intent.getStringExtra(EXTRA_DISPLAY_MESSAGE);
        if (message != null)
        {
            showConfirmDialog(appConfig.getDisplayName(this), message, null, null);
        }
    }
}
