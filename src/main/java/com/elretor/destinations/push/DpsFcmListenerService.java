/*
 * Handles Firebase Cloud Messaging callbacks. A new token starts RegistrationIntentService, and an
 * incoming data message becomes a system notification only when the injected PushService reports
 * the user opted in. The notification opens CollectionActivity with every data entry of the
 * message copied into the intent extras, plus a marker extra naming push as the source. The
 * constructor injects fields through the application graph, so _pushService is set before any
 * callback runs.
 */
package com.elretor.destinations.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.pinning.PinNotificationService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class DpsFcmListenerService extends FirebaseMessagingService
{
    /**
     * Extra key added to the launch intent so CollectionActivity can tell it was opened from a
     * notification; its value is PUSH.
     */
    public static String INTENT_SOURCE = "dpsIntentSource";

    public static String PUSH = "push";

    @Inject
    PushService _pushService;

    public DpsFcmListenerService()
    {
        // Fills _pushService from the application graph; onMessageReceived relies on it being
        // non-null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        DpsLog.d(DpsLogCategory.PUSH, "newToken received");

        Intent intent = new Intent(this, RegistrationIntentService.class);
        // The intent service fetches the token itself, so the token argument is not passed along.
        startService(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        try
        {
            // Both values come from the data payload; a missing key yields null, and here that is
            // only logged.
            String message = remoteMessage.getData().get("message");
            String adbId = remoteMessage.getData().get("adb_m_id");

            DpsLog.d(DpsLogCategory.PUSH, "Message: %s", message);
            DpsLog.d(DpsLogCategory.PUSH, "adb_m_id : %s", adbId);

            Map<String, String> data = remoteMessage.getData();

            // On its first call this check may read the stored preference and start FCM
            // registration inside PushService.
            if (_pushService.isUserOptedIn())
            {
                sendNotification(message, data);
            }
        }
        catch (Exception e)
        {
            // Any failure while reading or posting is printed and swallowed, so the message is
            // dropped without rethrowing.
            e.printStackTrace();
        }
    }

    private void sendNotification(String message, Map<String, String> data)
    {
        Intent intent = new Intent(this, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle pushData = new Bundle();
        Set<String> keySet = data.keySet();

        // Copies every payload pair. INTENT_SOURCE is put afterwards, so it overwrites a payload
        // key of the same name.
        for(String key : keySet)
        {
            pushData.putString(key, data.get(key));
        }

        pushData.putString(INTENT_SOURCE, PUSH);
        intent.putExtras(pushData);

        // Request code 0 with FLAG_ONE_SHOT, so the pending intent can be fired only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On Android O and later a channel must exist before posting, and its id must match
            // the one given to the builder below.
            NotificationChannel mChannel = new NotificationChannel("notification_channel_id", PinNotificationService.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notification_channel_id")
                .setSmallIcon(R.drawable.ic_announcement_white)
                .setContentTitle(getString(R.string.homeScreenTitle))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // The fixed notification id 0 means each new push replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
