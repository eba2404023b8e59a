/*
 * Fetches a GCM registration token in the background and reports it to the kiosk backend and to
 * GCM topics. onCreate takes the KioskCore from the application, which registerToken needs.
 * onHandleIntent gets a token for the sender ID read from resources and hands it to registerToken,
 * which updates push tags and sends a push register request. It then subscribes the token to each
 * topic. The outcome is kept in the "sentTokenToServer" preference, and a local
 * "registrationComplete" broadcast follows every run, success or failure.
 */
package com.evdarix.app;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.evdarix.foundation.log.Logger;
import com.evdarix.kiosk.shared.resources.R;
import com.evdarix.lib.mlkc.KioskCore;
import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.network.requests.ServiceRequest;
import com.evdarix.lib.mlkc.utilities.collections.MapHelper;
import com.evdarix.mlks.core.KioskApplication;
import com.evdarix.mlks.core.common.helpers.PreferenceHelper;
import com.evdarix.mlks.util.PushHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class AppRegistrationIntentService extends IntentService
{
    //
    // Static
    //
    private static final String TAG = AppRegistrationIntentService.class.getSimpleName();
    /**
     * Each name is subscribed as "/topics/" plus the name, giving "/topics/global" and
     * "/topics/mlkc".
     */
    private static final String[] TOPICS = {"global", "mlkc"};

    //
    // Members
    //
    private KioskCore kioskClient;

    //
    // Construction
    //

    /**
     * Creates a new instance.
     */
    public AppRegistrationIntentService()
    {
        // The tag becomes the name of the IntentService worker thread.
        super(TAG);
    }

    //
    // Overrides
    //

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The cast requires the application object to be a KioskApplication; registerToken checks
        // the stored core for null before using it.
        kioskClient = ((KioskApplication) getApplication()).getKioskCore();
    }

    /**
     * Gets the GCM sender ID.
     */
    protected String getSenderId()
    {
        // Stays null when the resource field is missing or unreadable; the error is only printed.
        String senderId = null;

        try
        {
            // The field is looked up at run time, so a missing gcm_defaultSenderId string surfaces
            // as a caught exception; getInt reads the static resource ID and ignores its argument.
            Field gcmIDField = R.string.class.getDeclaredField("gcm_defaultSenderId");
            senderId = getString(gcmIDField.getInt(gcmIDField));
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }

        return senderId;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Logger.debug(TAG, "On handle intent");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken does blocking network work, which is allowed here because onHandleIntent
            // runs on the IntentService worker thread.
            String token = instanceID.getToken(getSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Logger.info(TAG, "GCM Registration Token: " + token);

            // Server errors come back through registerToken's callback, not this catch; an
            // exception thrown by registerToken skips topic subscription.
            registerToken(token);
            subscribeToTopics(token);
        }
        catch (Exception e)
        {
            Logger.debug(TAG, "Failed to complete token refresh", e);
            // Any exception from fetching the token, registering it or subscribing marks the token
            // as unsent.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Sent after both success and failure, so listeners have to read "sentTokenToServer" to
        // learn the result.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Register token.
     * @param token the GCM token.
     */
    protected void registerToken(String token)
    {
        // Without the core nothing is registered, yet onHandleIntent still goes on to subscribe
        // the token to topics.
        if (kioskClient == null)
        {
            Logger.error(TAG, "KC is null.");
            return;
        }

        AppConfig config = new AppConfig();

        Set<String> pushTags = new HashSet<String>();
        // The home carousel URL, when non-null, is the only push tag sent.
        if (config.getHomeCarouselUrl() != null)
        {
            pushTags.add(config.getHomeCarouselUrl());
        }

        // Offline mode is read from the default shared preferences, while the Wi-Fi-only flag
        // comes from the session's preferences.
        PushHelper.updatePushTags(
            kioskClient.getSession(),
            config,
            pushTags,
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SP_OFFLINE_MODE_ENABLED", false),
            PreferenceHelper.getBoolean(kioskClient.getSession(), "WIFI_ONLY", false),
            config.getPushEnvironment(),
            config.getPushChannel()
        );

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        ServiceRequest request = new ServiceRequest(kioskClient.getSession(), "push", "register");
        request.setParam("push_provider", "google_play");
        request.setParam("device_id", kioskClient.getSession().getDeviceIdProvider().getDeviceId(kioskClient.getSession()));
        // Token and package name go inside a nested params map; sandbox is always false.
        request.setParam("params", MapHelper.create("token", token, "app_id", getApplicationContext().getPackageName(), "sandbox", false));
        request.setCallback(new ApiRequest.Callback<ServiceRequest, ServiceRequest.Response>()
        {
            @Override
            public void onSuccess(ServiceRequest sent, ServiceRequest.Response result)
            {
                // Both callbacks write the same key that onHandleIntent clears on exception, so
                // the last outcome wins.
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            }

            @Override
            public void onFailure(ServiceRequest failed, ApiRequest.Failure error)
            {
                sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            }
        });
        kioskClient.getSession().execute(request);
    }

    /**
     * Subscribe to topics.
     * @param token the GCM token.
     */
    private void subscribeToTopics(String token) throws IOException
    {
        // subscribe throws IOException on failure, which stops the loop and reaches
        // onHandleIntent's catch.
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS)
        {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
