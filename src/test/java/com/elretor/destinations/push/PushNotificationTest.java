/*
 * Each test gets its own copy of StandInContent in a temporary folder, with StandInServer serving
 * it. setUp refreshes the current publication and waits for it, so the push endpoint link is known
 * before any registration. Registration is checked through the JSON state the server records. A
 * push is checked through the notification posted by a freshly built DpsFcmListenerService. The
 * tap is checked by delivering the notification's saved content intent to a running
 * CollectionActivity. tearDown stops the server after every test.
 */
package com.elretor.destinations.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.configuration.StandInContent;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.utils.PreferencesService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.RemoteMessage;

import dagger.ObjectGraph;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInServer;

/**
 * Push registration with the publication's push endpoint (the stand-in's), a received message
 * shown as a notification to an opted-in user, and its tap opening CollectionActivity. FCM itself
 * can't be had, so the token it would hand RegistrationIntentService is given to PushService here.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private Path _content;
    private StandInServer _server;
    private ObjectGraph _graph;

    @Before
    public void setUp() throws Exception {
        _content = StandInContent.copy(_folder.getRoot());
        _server = StandInContent.start(_content);
        _graph = MainApplication.getApplication().getApplicationGraph();
        Operation<?> refresh = MainApplication.getPublication().getCurrent().refresh();
        // waitForCompletion blocks until the refresh ends; asserting COMPLETED stops the test here
        // on a failed refresh, rather than later as a confusing registration failure.
        refresh.waitForCompletion();
        assertEquals(OperationState.COMPLETED, refresh.getState());
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void optedInDeviceIsRegisteredAndAPushOpensTheCollectionActivity() throws Exception {
        PushService pushService = _graph.get(PushService.class);
        // The user's saved choice, as the settings checkbox stores it.
        pushService._preferencesService.setBoolean(PreferencesService.PUSH_ENABLED_STATUS, true);
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        // true means the endpoint accepted the registration; the first entry in the recorded
        // pushRegistrations list must carry the token and sender given here.
        assertTrue(pushService.registerAppWithRps("fcm-token-1", "sender-1"));
        JsonNode registration = new ObjectMapper().readTree(StandInContent.state(_content)).get("pushRegistrations").get(0);
        assertEquals("fcm-token-1", registration.get("deviceToken").asText());
        assertEquals("sender-1", registration.get("androidProjectNumber").asText());
        assertEquals("0123456789abcdef", registration.get("androidId").asText());
        assertEquals(MainApplication.getViewerVersion(), registration.get("applicationVersion").asText());
        // Only the shape is checked, two runs of digits joined by x, since the values depend on
        // the emulated screen.
        assertTrue(registration.get("deviceDimension").asText().matches("\\d+x\\d+"));

        // The message data becomes the notification text, and the adb_m_id extra must travel on to
        // the opened activity.
        receive(new RemoteMessage.Builder("sender-1@gcm.googleapis.com")
                .addData("message", "A new issue is out").addData("adb_m_id", "m-7").build());
        Notification notification = notification();
        assertNotNull(notification);
        assertEquals("Destinations", shadowOf(notification).getContentTitle().toString());
        assertEquals("A new issue is out", shadowOf(notification).getContentText().toString());

        // getSavedIntent reads the intent wrapped in the PendingIntent, which is what a tap would
        // deliver.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CollectionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("push", open.getStringExtra(DpsFcmListenerService.INTENT_SOURCE));
        // The intent goes to the already running activity, and idling the main looper lets it
        // adopt it; assertSame shows the activity keeps this exact intent object.
        controller.newIntent(open);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(open, controller.get().getIntent());
        assertEquals("m-7", controller.get().getIntent().getStringExtra("adb_m_id"));
    }

    /** A token refresh registers the device from the background, with no activity current. */
    @Test
    public void registrationFromTheBackgroundReachesTheEndpoint() throws Exception {
        // Clearing the current activity makes registration run with no activity to rely on, as
        // happens on a background token refresh.
        MainApplication.setCurrentActivity(null);
        assertTrue(_graph.get(PushService.class).registerAppWithRps("fcm-token-2", "sender-1"));
    }

    /**
     * This build has push switched off in its settings, so without a saved choice the user is not
     * opted in; a saved opt-out holds too. Registration reports failure when the endpoint can't
     * be reached.
     */
    @Test
    public void noNotificationUnlessOptedInAndRegistrationFailsWithoutTheEndpoint() throws Exception {
        Robolectric.buildActivity(CollectionActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        RemoteMessage message = new RemoteMessage.Builder("sender-1@gcm.googleapis.com").addData("message", "Hi").build();

        // With no saved choice the build's setting decides, so no notification is posted and no
        // registration service is started.
        receive(message);
        assertNull(notification());
        assertNull("no registration service without opt-in", shadowOf(MainApplication.getApplication()).getNextStartedService());

        // An explicit opt-out must suppress the notification just as the missing choice did.
        _graph.get(PushService.class).setUserPushOptIn(false);
        receive(message);
        assertNull(notification());

        // Stopping the server makes the endpoint unreachable, and registration must then report
        // false.
        _server.stop();
        assertFalse(_graph.get(PushService.class).registerAppWithRps("fcm-token-1", "sender-1"));
    }

    private static void receive(RemoteMessage message) {
        // Builds a new service instance for each message through Robolectric, so it has a context,
        // and calls onMessageReceived on it directly.
        Robolectric.buildService(DpsFcmListenerService.class).create().get().onMessageReceived(message);
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted with id 0, so this relies on the listener using that
        // id; it returns null when nothing was posted.
        return shadowOf(manager).getNotification(0);
    }
}
