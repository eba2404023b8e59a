/*
 * Turns each incoming GCM push message into a system notification. onMessageReceived reads the
 * text from the data bundle's "message" key, logs it with the sender and passes it to
 * showNotification. showNotification wraps an AppActivity intent carrying the text in a pending
 * intent and posts a notification titled with the configured display name. Topic messages take the
 * same path as direct ones.
 */
package com.evdarix.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.evdarix.foundation.log.Logger;
import com.evdarix.standalone.app.detoursenfrancemagazine.R;

/**
 * GCM listener service.
 */
public class AppGcmListenerService extends GcmListenerService
{
    //
    // Static
    //
    private static final String TAG = AppGcmListenerService.class.getSimpleName();
    /**
     * Created with each service instance; only used to supply the notification title.
     */
    private final AppConfig config = new AppConfig();

    //
    // Overrides
    //

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        // Null when the payload has no "message" key; that null then becomes both the intent extra
        // and the notification text.
        String message = data.getString("message");
        Logger.debug(TAG, "From: " + from);
        Logger.debug(TAG, "Message: " + message);

        if (from.startsWith("/topics/"))
        {

        }

        showNotification(message);
    }

    //
    // Internal
    //

    /**
     * Show notification.
     */
    private void showNotification(String message)
    {
        Intent intent = createActivityIntent();
        intent.putExtra("KIOSK_DISPLAY_MESSAGE", message);
        // With CLEAR_TOP and SINGLE_TOP, an AppActivity already at the top of the task receives
        // this intent instead of a second copy being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so tapping opens the latest message; FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.push_small_icon)
                        .setContentTitle(config.getDisplayName(this))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Creates activity intent.
     */
    private Intent createActivityIntent()
    {
        return new Intent(this, AppActivity.class);
    }
}
