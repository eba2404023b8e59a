/*
 * Drives the app's push handling under Robolectric: a token refresh starts
 * AppInstanceIDListenerService, the AppRegistrationIntentService it schedules is run by hand, and
 * the test then checks the device record the backend kept, the sentTokenToServer preference and
 * the local registrationComplete broadcast. Incoming messages are handed to AppGcmListenerService,
 * and the notification each one posts is tapped by sending its content intent and taking the
 * activity start Robolectric records. Each test runs on a fresh Screen from ScreenTestBase, whose
 * settle advances the main looper clock so that delayed starts come due. refreshToken must run
 * before any check of the backend record or of completed.
 */
package com.evdarix.app;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.mlks.core.KioskApplication;
import com.evdarix.standalone.app.detoursenfrancemagazine.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ScreenTestBase {

    /**
     * Every registrationComplete broadcast caught during one test, in arrival order; both
     * registration tests expect exactly one, whether the backend accepted the device or not.
     */
    private final List<Intent> completed = new ArrayList<>();

    @Before
    public void listenForRegistration() {
        // JUnit runs the base class's @Before first, so the Screen is already launched when this
        // receiver is registered, and it is in place before the registration service can
        // broadcast.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("registrationComplete"));
    }

    /** Refreshes the token and runs the registration service the listener starts 10 s later. */
    private void refreshToken() throws Exception {
        // Starting the listener with no flags and start id 1 runs its token refresh handling,
        // which only schedules the registration service.
        Robolectric.buildService(AppInstanceIDListenerService.class).create().startCommand(0, 1);
        ShadowApplication app = shadowOf(RuntimeEnvironment.application);
        // Finding no started service after 9000 ms but one after 1500 ms more pins the scheduled
        // delay between 9 and 10.5 s of looper time; a delay outside that window fails one of the
        // two checks.
        screen.settle(9000);
        assertNull(app.peekNextStartedService());
        screen.settle(1500);
        // getNextStartedService removes the intent from the recorded queue, so a later call would
        // not see it again.
        Intent started = app.getNextStartedService();
        assertEquals(AppRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the registration service is built with the
        // exact intent the listener sent and its work is run here on the test thread.
        Robolectric.buildIntentService(AppRegistrationIntentService.class, started).create().handleIntent();
        // Leaves looper time for the completion broadcast, which LocalBroadcastManager hands to
        // receivers through the main looper.
        screen.settle(2000);
    }

    /**
     * Reads the flag the registration writes into the default shared preferences; a flag never
     * written reads as false.
     */
    private boolean sentTokenToServer() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.application).getBoolean("sentTokenToServer", false);
    }

    @Test
    public void tokenRefreshRegistersDeviceWithBackend() throws Exception {
        refreshToken();
        Session session = ((KioskApplication) RuntimeEnvironment.application).getKioskCore().getSession();
        // The backend keeps the device under the id the app's session reports, so the same id
        // later must also appear in the device tags.
        JSONObject device = screen.backend.device(session.getDeviceIdProvider().getDeviceId(session));
        JSONObject register = device.getJSONObject("register");
        assertEquals("google_play", register.getString("push_provider"));
        JSONObject params = register.getJSONObject("params");
        InstanceID iid = InstanceID.getInstance(RuntimeEnvironment.application);
        String senderId = RuntimeEnvironment.application.getString(R.string.gcm_defaultSenderId);
        // The token sent must equal what InstanceID returns for the app's default sender id and
        // the GCM scope, the same arguments the registration asks with.
        assertEquals(iid.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null), params.getString("token"));
        assertEquals(RuntimeEnvironment.application.getPackageName(), params.getString("app_id"));
        JSONObject tags = device.getJSONObject("tags");
        assertEquals("production", tags.getString("environment"));
        assertEquals(0, tags.getJSONArray("tags").length()); // no home carousel URL in carousel mode 0
        assertFalse(tags.getBoolean("wifi_only"));
        assertEquals(session.getDeviceIdProvider().getDeviceId(session), tags.getString("device_id"));
        // A successful registration both sets the flag and sends exactly one completion broadcast.
        assertTrue(sentTokenToServer());
        assertEquals(1, completed.size());
    }

    @Test
    public void refusedRegistrationLeavesFlagFalse() throws Exception {
        // With the backend stopped the registration request fails: the flag stays false, yet the
        // completion broadcast is still sent once.
        screen.backend.stop();
        refreshToken();
        assertFalse(sentTokenToServer());
        assertEquals(1, completed.size());
    }

    /**
     * Simulates a push on the global topic by starting AppGcmListenerService directly with from
     * and message extras.
     */
    private void deliver(String message) {
        Intent intent = new Intent(RuntimeEnvironment.application, AppGcmListenerService.class);
        intent.putExtra("from", "/topics/global").putExtra("message", message);
        Robolectric.buildService(AppGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void messageNotificationOpensAppWithMessage() throws Exception {
        // The shadow keeps what is posted through the system NotificationManager;
        // getNotification(0) reads the one posted with id 0.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.application.getSystemService(Context.NOTIFICATION_SERVICE));
        deliver("Premier numéro");
        // The notification title is the same name the side menu header shows.
        assertEquals("Escapades Hexagone", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        // Tapped while the app is on top: the running AppActivity shows the message.
        screen.controller.newIntent(tap(notifications.getNotification(0)));
        assertEquals("Premier numéro", shownMessage());
        // Closed here so that the next shownMessage check cannot pass on this dialog.
        ShadowDialog.getLatestDialog().dismiss();

        deliver("Nouveau numéro disponible");
        // The second message replaces the first notification instead of adding one, so there is
        // still a single entry under id 0.
        assertEquals(1, notifications.size());
        Notification second = notifications.getNotification(0);
        assertEquals("Nouveau numéro disponible", second.extras.getString(Notification.EXTRA_TEXT));
        // Tapped with the app closed: a new AppActivity shows it.
        Robolectric.buildActivity(AppActivity.class, tap(second)).setup();
        assertEquals("Nouveau numéro disponible", shownMessage());

        // Two messages before a tap: the notification opens the app with the second.
        deliver("Le numéro 13 est arrivé !");
        deliver("Abonnement : -50 % ce week-end");
        // With two messages before any tap, the content intent carries only the newest text in
        // KIOSK_DISPLAY_MESSAGE; no activity is built, the intent is checked directly.
        assertEquals("Abonnement : -50 % ce week-end", tap(notifications.getNotification(0)).getStringExtra("KIOSK_DISPLAY_MESSAGE"));
    }

    /**
     * Sending the PendingIntent makes Robolectric record an activity start instead of launching
     * one; the intent is taken from the application's queue, checked to target AppActivity and
     * returned so a test can give it to a running or a new activity. Each call consumes one
     * recorded start.
     */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.application).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Reads the message of the latest dialog after asserting it is still showing;
     * android.R.id.message is the message view of a standard alert dialog.
     */
    private String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
