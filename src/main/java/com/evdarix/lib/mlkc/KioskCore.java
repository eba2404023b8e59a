/*
 * Creates the single Session from the Application and settings at construction. getSession always
 * returns that same instance.
 */
package com.evdarix.lib.mlkc;

import android.app.Application;

import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.mlks.config.AppSettings;

/** The kiosk core of the app: holds its one session. */
public class KioskCore {

    private final Session session;

    public KioskCore(Application application, AppSettings settings) {
        session = new Session(application, settings);
    }

    public Session getSession() {
        return session;
    }
}
