/*
 * The first test sends the install referrer broadcast to this package, drains the main looper so
 * the receiver runs, and looks for the SDK's recorded processReferrer call. The second test turns
 * on the opt-in setting by writing into SettingsService's private map through reflection, launches
 * the app and declines the prompt. It then checks the stored preference and the SDK status, and
 * restarts the activity to confirm that no new prompt appears.
 */
package com.elretor.destinations.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.adobe.mobile.Recorder;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.StandInApp;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.utils.PreferencesService;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Beyond the tracked events: the install referrer broadcast reaches the analytics SDK, and the
 * launcher asks for the analytics opt-in once when the app's settings require it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOptInTest {

    /**
     * Gives the app launched by StandInApp a root folder that JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void installReferrerBroadcastReachesTheAnalyticsSdk() {
        Context context = MainApplication.getAppContext();
        // Cleared so that calls recorded before this test cannot match below.
        Recorder.reset();
        // setPackage limits delivery to this app's own receivers.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName())
                .putExtra("referrer", "utm_source=store&utm_campaign=launch");

        context.sendBroadcast(intent);
        // Broadcast receivers run on the main looper, and idling it delivers the broadcast before
        // the assertions run.
        shadowOf(Looper.getMainLooper()).idle();

        // If several matching calls were recorded, the last one is kept.
        Recorder.Call call = null;
        for (Recorder.Call c : Recorder.calls()) {
            if (c.method.equals("Analytics.processReferrer")) {
                call = c;
            }
        }
        assertNotNull("the referrer is passed on", call);
        // The intent is the second argument of processReferrer, and its referrer extra must arrive
        // unchanged.
        assertEquals("utm_source=store&utm_campaign=launch", ((Intent) call.args.get(1)).getStringExtra("referrer"));
    }

    @Test
    public void launcherAsksForTheOptInOnceAndKeepsTheAnswer() throws Exception {
        // Written before launch so the launcher sees the setting as true when it starts.
        settings().put("Analytics/ShowOptInDialog", "true");
        PreferencesService preferences = MainApplication.getApplication().getApplicationGraph()
                .get(AnalyticsAppEvents.class)._tracker._preferencesService;
        StandInApp app = new StandInApp(_folder.getRoot());
        try {
            app.launch();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull("the opt-in prompt is shown", prompt);
            assertTrue(prompt.isShowing());
            // A cancelable prompt could be dismissed without an answer, leaving no choice stored.
            assertFalse("it needs an answer", shadowOf(prompt).isCancelable());

            // The negative button declines, and the work its handler queues is then drained on the
            // main and analytics loopers.
            prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            StandInApp.idle();
            idleAnalytics();
            // The answer is kept in two places: as false in preferences and as opt-out in the SDK.
            assertEquals(Boolean.FALSE, preferences.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS));
            assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());

            // The next start keeps the answer and does not ask again.
            app.controller.pause().stop().start().resume();
            StandInApp.idle();
            idleAnalytics();
            // The same dialog object as before shows that no new prompt was created during the
            // restart.
            assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
        } finally {
            // Stopped in finally so that a failed assertion still shuts down the launched app.
            app.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> settings() throws Exception {
        // _settings is private, and reflection gives the test the live map that SettingsService
        // reads.
        Field field = SettingsService.class.getDeclaredField("_settings");
        field.setAccessible(true);
        // The map belongs to the SettingsService instance obtained from the application graph.
        return (Map<String, Object>) field.get(MainApplication.getApplication().getApplicationGraph().get(SettingsService.class));
    }

    /**
     * Drains only loopers whose thread is alive and named AnalyticsEventHandler, as in the event
     * tests.
     */
    private static void idleAnalytics() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive() && "AnalyticsEventHandler".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }
}
