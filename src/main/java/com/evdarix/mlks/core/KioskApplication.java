/*
 * Holds the process-wide kiosk core, built once in onCreate from the settings a subclass returns
 * from createSettings. A static accessor exposes the running application so code without a context
 * can reach that core.
 */
package com.evdarix.mlks.core;

import android.app.Application;

import com.evdarix.lib.mlkc.KioskCore;
import com.evdarix.mlks.config.AppSettings;

/**
 * Application of a kiosk app: builds the settings and the kiosk core on create.
 */
public abstract class KioskApplication extends Application {

    private static KioskApplication instance;

    private KioskCore kioskCore;

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before the core is built, so getInstance already returns this
        // application while the KioskCore constructor runs.
        instance = this;
        kioskCore = new KioskCore(this, createSettings());
    }

    /** The running application (null before onCreate). */
    public static KioskApplication getInstance() {
        return instance;
    }

    public KioskCore getKioskCore() {
        return kioskCore;
    }

    protected abstract AppSettings createSettings();
}
