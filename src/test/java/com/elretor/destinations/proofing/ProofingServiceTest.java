package com.elretor.destinations.proofing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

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
 * J26: the proofing screen's toggle starts ProofingService, which runs in the foreground and
 * answers the desktop tool's line commands on the socket it announces over mDNS.
 */
@RunWith(RobolectricTestRunner.class)
public class ProofingServiceTest {

    private ProofingUtils _original;
    private volatile ServerSocket _socket;

    @After
    public void tearDown() throws Exception {
        if (_socket != null) {
            _socket.close();
        }
        if (_original != null) {
            ProofingService._proofingUtils = _original;
        }
    }

    @Test
    public void enablingProofingAnswersTheDeviceNameOnTheAnnouncedSocket() throws Exception {
        // Keeps the socket the service creates, whose port the mDNS registration carries.
        _original = ProofingService._proofingUtils;
        ProofingService._proofingUtils = new ProofingUtils() {
            @Override
            public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable(ServerSocket socket, String deviceName) {
                _socket = socket;
                return super.createMDnsSocketListenerRunnable(socket, deviceName);
            }
        };

        ProofingActivity activity = Robolectric.buildActivity(ProofingActivity.class).setup().get();
        Button toggle = (Button) ((LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        toggle.performClick();
        Intent enable = shadowOf(activity).getNextStartedService();
        assertEquals("dps.action.ENABLE_PROOFING", enable.getAction());

        ServiceController<ProofingService> service = Robolectric.buildService(ProofingService.class, enable).create();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals(40083, shadowOf(service.get()).getLastForegroundNotificationId());
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("listening socket", _socket);

        try (Socket client = new Socket("127.0.0.1", _socket.getLocalPort())) {
            client.setSoTimeout(5000);
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            out.println("getDeviceName");
            String name = in.readLine();
            assertNotNull(name);
            assertEquals(service.get()._deviceUtils.getDeviceReadableName(), name);
            assertTrue(name.length() > 0);
        }
    }
}
