/*
 * Runs on IntentService's worker thread when push is enabled in settings. It fetches the FCM token
 * and hands it to PushService, which stores it and posts it to the push endpoint. It then
 * subscribes to the fixed topic list and records in default shared preferences whether these steps
 * finished without an exception. Finally it broadcasts PushRegistrationComplete locally, so
 * PushService either stops its network retry or clears its flag to retry later.
 */
package com.elretor.destinations.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.io.IOException;

import javax.inject.Inject;

public class RegistrationIntentService extends IntentService
{
    /**
     * Topics subscribed to after each token fetch.
     */
    private static final String[] TOPICS = {"global"};

    @Inject
    SettingsService _settingsService;

    @Inject
    PushService _pushService;

    public RegistrationIntentService()
    {
        super("RegIntentService");

        // Injects in the constructor so both fields are ready in onHandleIntent.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only the push-enabled setting is checked here, not preview or the user's opt-in.
        if(_settingsService.isPushEnabled())
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            try
            {
                String token = FirebaseInstanceId.getInstance().getToken();

                DpsLog.i(DpsLogCategory.PUSH, "FCM Registration Token received");

                sendRegistrationToServer(token);
                subscribeTopics(token);

                // Remember whether the generated token has been sent to the server.
                sharedPreferences.edit().putBoolean("pushTokenSentToServer", true).apply();
            }
            catch (Exception e)
            {
                DpsLog.d(DpsLogCategory.PUSH, e, "Failed to complete token refresh");
                // If an exception happens while fetching the new token or updating our registration data
                // on a third-party server, this ensures that we'll attempt the update at a later time.
                sharedPreferences.edit().putBoolean("pushTokenSentToServer", false).apply();
            }

            // Notify PushService that registration has finished.
            Intent registrationComplete = new Intent("PushRegistrationComplete");
            // The broadcast goes out after both outcomes, so PushService's receiver reads the flag
            // just written above.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }

    private void sendRegistrationToServer(String token)
    {
        _pushService.setFcmToken(token);
        // The sender id comes from the string resource and is sent as the project number field.
        _pushService.registerAppWithRps(token, getString(R.string.fcm_defaultSenderId));
    }

    private void subscribeTopics(String token) throws IOException
    {
        for (String topic : TOPICS)
        {
            // Subscribes once per entry in TOPICS; an IOException stops the loop and takes the
            // failure path in onHandleIntent.
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}
