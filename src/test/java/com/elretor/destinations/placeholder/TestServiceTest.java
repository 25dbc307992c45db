/*
 * Drives TestService with intents whose action names a test setting and whose data, true or false,
 * sets it, then checks the stored preference and the notification the service posts under id 7357.
 * The notification's intent opens TestActivity, whose list checks items by the setting's ordinal;
 * unchecking one and pausing the activity sends a new intent to the service, which the test
 * delivers by hand. A second test covers an intent with no data, which flips the setting, and an
 * action that matches no setting.
 */
package com.elretor.destinations.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.elretor.destinations.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * A test setting switched on through TestService (as from adb) is stored under its preference
 * key and listed in the service's notification, which opens TestActivity; unchecking it there
 * sends it back through TestService, which stops once nothing is on.
 */
@RunWith(RobolectricTestRunner.class)
public class TestServiceTest {

    @Test
    public void settingFromAdbIsStoredShownAndSwitchedOffInTestActivity() {
        // One service is created and reused for every start, so its preferences carry over between
        // calls.
        ServiceController<TestService> service = Robolectric.buildService(TestService.class).create();
        start(service, new Intent("FILL_SCREEN").setData(Uri.parse("true")));
        assertTrue(service.get()._preferencesService.getBoolean("EnableArticleFillScreen", false));
        // 7357 is the id under which the service's notification is looked up.
        Notification notification = shadowOf((NotificationManager) MainApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7357);
        assertNotNull(notification);
        assertEquals("FILL_SCREEN", shadowOf(notification).getContentTitle().toString());
        // The intent saved in the notification's PendingIntent, which is what tapping the
        // notification would start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TestActivity.class.getName(), open.getComponent().getClassName());

        // setup runs the activity through create, start and resume.
        ActivityController<TestActivity> activity = Robolectric.buildActivity(TestActivity.class, open).setup();
        TestSettingsFragment settings = (TestSettingsFragment) activity.get().getSupportFragmentManager()
                .findFragmentByTag("test_settings_fragment");
        ListView list = settings.getListView();
        // List positions follow the TestSetting ordinals.
        assertTrue(list.isItemChecked(TestSetting.FILL_SCREEN.ordinal()));
        list.performItemClick(null, TestSetting.FILL_SCREEN.ordinal(), 0);
        // The service intent is looked for only after the pause, which is when the test expects it
        // to have been started.
        activity.pause();

        Intent apply = shadowOf(activity.get()).getNextStartedService();
        assertEquals("FILL_SCREEN", apply.getAction());
        assertEquals("false", apply.getDataString());
        // The started intent is not delivered on its own in the test, so it is passed to the
        // service here.
        start(service, apply);
        assertFalse(service.get()._preferencesService.getBoolean("EnableArticleFillScreen", true));
        // With the only setting switched off, nothing is on and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Without data the setting flips; an unknown action changes no setting. */
    @Test
    public void noDataTogglesAndAnUnknownActionChangesNothing() {
        ServiceController<TestService> service = Robolectric.buildService(TestService.class).create();
        // No data flips the setting, here from false to true.
        start(service, new Intent("DISABLE_EDGE_AUTH_TOKENS"));
        assertTrue(service.get()._preferencesService.getBoolean("DisableEdgeAuthTokens", false));
        // This action is the preference key, not a setting name, so it is ignored and the value
        // stays true despite the false data.
        start(service, new Intent("DisableEdgeAuthTokens").setData(Uri.parse("false")));
        assertTrue(service.get()._preferencesService.getBoolean("DisableEdgeAuthTokens", false));
        // A second data-less intent flips the value back to false.
        start(service, new Intent("DISABLE_EDGE_AUTH_TOKENS"));
        assertFalse(service.get()._preferencesService.getBoolean("DisableEdgeAuthTokens", true));
    }

    private static void start(ServiceController<TestService> service, Intent intent) {
        // Delivers the intent with flags 0 and start id 1, then idles the main looper so work the
        // service posted runs before the asserts.
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
