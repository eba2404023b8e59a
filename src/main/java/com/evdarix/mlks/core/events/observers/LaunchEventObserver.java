/*
 * On APP_FIRST_START, asks the activity's settings for a welcome message and shows it in a message
 * dialog titled from the same settings; every other event is ignored.
 */
package com.evdarix.mlks.core.events.observers;

import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.events.AppEvent;

/**
 * Shows the welcome message of the settings on the app's first start.
 */
public class LaunchEventObserver extends EventObserver {

    public LaunchEventObserver(KioskActivity activity) {
        super(activity);
    }

    @Override
    public void onNext(AppEvent event) {
        if (event.getType() == AppEvent.EventType.APP_FIRST_START) {
            AppSettings settings = activity.getAppConfig();
            String message = settings.getWelcomeMessage(activity);
            // A null or empty message shows no dialog at all.
            if (message != null && message.length() > 0) {
                activity.showMessageDialog(settings.getDialogTitle(activity), message);
            }
        }
    }
}
