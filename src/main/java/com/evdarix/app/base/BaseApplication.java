/*
 * Application base class that, after the kiosk framework's own start-up, initialises Crashlytics
 * through Fabric and subscribes an EventLogObserver to Logger so log events reach Crashlytics. It
 * also supplies AppConfig as the app's settings.
 */
package com.evdarix.app.base;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.evdarix.app.AppConfig;
import com.evdarix.app.logging.EventLogObserver;
import com.evdarix.foundation.log.Logger;
import com.evdarix.mlks.core.KioskApplication;
import com.evdarix.mlks.config.AppSettings;

import io.fabric.sdk.android.Fabric;

public abstract class BaseApplication extends KioskApplication
{
    //
    // Overrides
    //

    @Override
    public void onCreate()
    {
        super.onCreate();

        // init fabric
        Fabric.with(this, new Crashlytics());

        // observe events
        Logger.subscribe(new EventLogObserver());
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
    }

    @Override
    protected AppSettings createSettings()
    {
        // The framework gets its settings here, so lookups resolve to BrandConfig's values or
        // their AppSettings defaults.
        return new AppConfig();
    }
}
