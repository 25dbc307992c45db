/*
 * Drives proofing end to end under Robolectric. A preflight sign-in supplies the account, and a
 * ProofingUtils subclass placed in the service's static field captures the listening socket. The
 * proofing screen's toggle yields the start intent, which is resolved and then used to build the
 * service. After create() the foreground notification is checked, and startCommand plus a
 * main-looper idle let the listener come up. ask() then talks to the captured port. tearDown
 * undoes the static swap, the socket and the sign-in, since each outlives a single test.
 */
package com.elretor.destinations.proofing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.elretor.destinations.R;
import com.elretor.destinations.preflightview.PreflightLoginActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * In the preflight build (mvn -Ppreflight): the proofing screen's toggle sends the action that
 * starts ProofingService (which the action alone reaches from outside the app too); the service
 * runs in the foreground and answers the desktop tool's line commands, one per connection, on the
 * socket it announces over mDNS.
 */
@RunWith(RobolectricTestRunner.class)
public class ProofingServiceTest {

    private ProofingUtils _original;
    /**
     * Written by whichever thread creates the listener runnable and read by the test thread and
     * tearDown, hence volatile; it stays null until the service has started listening.
     */
    private volatile ServerSocket _socket;

    @After
    public void tearDown() throws Exception {
        // Null when the test failed before the service listened; otherwise closing the captured
        // socket releases its port.
        if (_socket != null) {
            _socket.close();
        }
        // _proofingUtils is static, so the capturing subclass would carry into later tests unless
        // the saved instance is put back; the null check skips this when the swap never happened.
        if (_original != null) {
            ProofingService._proofingUtils = _original;
        }
        // The sign-in lives in the shared auth manager rather than in the activity, so it is
        // undone here to keep later tests signed out.
        if (AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            AdobeAuthManager.sharedAuthManager().logout();
        }
    }

    @Test
    public void enablingProofingAnswersTheDeviceNameAndAccountOnTheAnnouncedSocket() throws Exception {
        PreflightLoginActivity login = Robolectric.buildActivity(PreflightLoginActivity.class).setup().get();
        // Signing in first gives the service an account to report; the getAccount answer below
        // depends on it.
        login.findViewById(R.id.button_sign_in).performClick();

        // Keeps the socket the service creates, whose port the mDNS registration carries.
        _original = ProofingService._proofingUtils;
        // Must be installed before the service is built, because the socket is handed over when
        // the listener runnable is created; calling super keeps the real listener running.
        ProofingService._proofingUtils = new ProofingUtils() {
            @Override
            public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable(ServerSocket socket, String deviceName) {
                _socket = socket;
                return super.createMDnsSocketListenerRunnable(socket, deviceName);
            }
        };

        ProofingActivity activity = Robolectric.buildActivity(ProofingActivity.class).setup().get();
        // The toggle is found by position, as the third child of the content view's first
        // LinearLayout, so a change to that layout's child order breaks this lookup.
        Button toggle = (Button) ((LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        toggle.performClick();
        Intent enable = shadowOf(activity).getNextStartedService();
        assertEquals("dps.action.ENABLE_PROOFING", enable.getAction());
        // Resolving the bare action, limited to this package, checks that the action alone reaches
        // ProofingService and that the service is exported.
        ResolveInfo target = activity.getPackageManager().resolveService(
                new Intent(enable.getAction()).setPackage(activity.getPackageName()), 0);
        assertEquals(ProofingService.class.getName(), target.serviceInfo.name);
        assertTrue(target.serviceInfo.exported);

        // create() alone already puts the service in the foreground, so the notification and its
        // id are checked before any start command.
        ServiceController<ProofingService> service = Robolectric.buildService(ProofingService.class, enable).create();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals(40083, shadowOf(service.get()).getLastForegroundNotificationId());
        // Idling the main looper after startCommand runs the posted work that creates the
        // listener, which is when the override records the socket.
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("listening socket", _socket);

        String name = ask("getDeviceName");
        // The name must match what the service's own device utilities report and must not be
        // empty.
        assertEquals(service.get()._deviceUtils.getDeviceReadableName(), name);
        assertTrue(name.length() > 0);
        assertEquals("local-user@AdobeID", ask("getAccount"));
    }

    /** Sends one command on the announced socket and reads the answer. */
    private String ask(String command) throws Exception {
        // Each call opens a fresh connection, since the service answers one command per
        // connection.
        try (Socket client = new Socket("127.0.0.1", _socket.getLocalPort())) {
            // The 5000 ms read timeout makes a silent service fail the test with an exception
            // instead of hanging it.
            client.setSoTimeout(5000);
            // Auto-flush on println sends the newline-terminated command at once.
            new PrintWriter(client.getOutputStream(), true).println(command);
            String answer = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // readLine gives null when the service closes the connection without a reply; the
            // command doubles as the failure message.
            assertNotNull(command, answer);
            return answer;
        }
    }
}
