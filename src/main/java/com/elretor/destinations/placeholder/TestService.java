/*
 * Foreground service that toggles boolean test settings and lists the enabled ones in an ongoing
 * notification. A start intent's action names a TestSetting constant and its data string gives the
 * new value, which onStartCommand writes through PreferencesService. updateNotification then
 * rereads every setting and rebuilds the notification, or stops the service when none is enabled.
 * updateTestServiceNotification starts the service with an empty intent just to trigger that
 * rebuild.
 */
package com.elretor.destinations.placeholder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.PreferencesService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class TestService extends Service {

    @Inject
    PreferencesService _preferencesService;

    private NotificationCompat.Builder _notificationBuilder = null;

    public TestService() {
        // Injection happens in the constructor so that _preferencesService is set before onCreate
        // and onStartCommand use it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * The intent carries no action, so onStartCommand matches no setting, logs it as unhandled and
     * only refreshes the notification.
     */
    public static void updateTestServiceNotification() {
        Intent intentService = new Intent();
        intentService.setClassName(MainApplication.getAppContext().getPackageName(), TestService.class.getCanonicalName());
        MainApplication.getApplication().startService(intentService);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DpsLog.i(DpsLogCategory.TEST, "Test service %d created.", hashCode());

        _notificationBuilder = new NotificationCompat.Builder(this);

        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        _notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);

        _notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
        _notificationBuilder.setTicker("");
        // The notification is filled before the service goes foreground. startForeground below
        // uses the same id 7357 as the notify call in updateNotification, so later updates replace
        // that same notification.
        updateNotification();

        // Mark service as foreground to avoid Android killing it:
        startForeground(7357, _notificationBuilder.build());
    }

    private void updateNotification() {
        List<String> notificationLines = new ArrayList<>();
        TestSetting[] settings = TestSetting.values();
        for (TestSetting setting : settings) {
            // Preferences are read by the setting's name field, the stored key such as
            // 'EnableArticleFillScreen'. The line shown is the constant name from toString, such
            // as 'FILL_SCREEN'.
            if (_preferencesService.getBoolean(setting.name, false)) {
                notificationLines.add(setting.toString());
            }
        }

        if (notificationLines.isEmpty()) {
            DpsLog.i(DpsLogCategory.TEST, "Test service action data is empty. Removing notification.");
            stopSelf();
        } else {
            // Expanded notification visible in the notification bar only when expanded.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setSummaryText("Test Settings");
            _notificationBuilder.setContentText("Swipe Down...");
            // The first enabled setting becomes the title and the rest become inbox lines. With
            // FILL_SCREEN and AUTO_APPLY_UPDATE enabled, the title is FILL_SCREEN, one line reads
            // AUTO_APPLY_UPDATE, and the number is 2.
            _notificationBuilder.setContentTitle(notificationLines.get(0));
            for (int i = 1; i < notificationLines.size(); ++i) {
                inboxStyle.addLine(notificationLines.get(i));
            }
            _notificationBuilder.setStyle(inboxStyle);

            _notificationBuilder.setNumber(notificationLines.size());

            // Launch activity associated with this notification:
            Intent intentActivity = new Intent();
            intentActivity.setClassName(MainApplication.getAppContext().getPackageName(), TestActivity.class.getCanonicalName());
            _notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intentActivity, 0));
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(7357, _notificationBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is reached only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String settingName = intent.getAction();
        String settingValue = intent.getDataString();

        DpsLog.i(DpsLogCategory.TEST, "TestService action \"%s\", data \"%s\"", settingName, settingValue);

        boolean settingUpdated = false;
        TestSetting[] settings = TestSetting.values();
        for (TestSetting setting : settings) {
            if (setting.toString().equals(settingName)) {
                boolean existingValue = _preferencesService.getBoolean(setting.name, false);
                // A data string is parsed with Boolean.parseBoolean, so only 'true' in any letter
                // case gives true and any other text gives false. With no data, the stored value
                // is flipped.
                boolean newValue = settingValue != null
                        ? Boolean.parseBoolean(settingValue)
                        : !existingValue;
                _preferencesService.setBoolean(setting.name, newValue);
                settingUpdated = true;
                // The loop stops at the first match; constant names are unique, so at most one
                // setting changes per command.
                break;
            }
        }

        if (!settingUpdated) {
            DpsLog.i(DpsLogCategory.TEST, "Unhandled setting \"%s\"", settingName);
        }

        updateNotification();
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // new start commands are pending.
        return START_NOT_STICKY;
    }
}
