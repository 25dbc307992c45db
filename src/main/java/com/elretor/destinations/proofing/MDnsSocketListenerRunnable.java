/*
 * Answers simple text commands from proofing clients over an already bound server socket, one
 * client at a time. The outer loop accepts a client, wraps its streams, and the inner loop reads
 * lines and replies to "getDeviceName" with the name passed in and to "getAccount" with the
 * signed-in user's Adobe ID. The loop keeps accepting until another thread closes the server
 * socket, as ProofingService does when proofing is disabled.
 */
package com.elretor.destinations.proofing;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class MDnsSocketListenerRunnable implements Runnable {

    /**
     * Fetched once at construction, but the profile is read on each "getAccount" request, so the
     * reply follows the current sign-in.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

    private final String _deviceName;
    private final ServerSocket _socket;

    public MDnsSocketListenerRunnable(final ServerSocket socket, final String deviceName) {
        _socket = socket;
        _deviceName = deviceName;
    }

    @Override
    public void run() {
        // Closing the server socket from another thread makes the blocked accept throw, which is
        // logged, and this check then ends the loop.
        while (!_socket.isClosed()) {

            DpsLog.d(DpsLogCategory.PROOFING, "Listening for client connections on port %d", _socket.getLocalPort());

            BufferedReader in = null;
            PrintWriter out = null;

            try {

                // Blocks until a client connects; the next accept waits until the inner loop for
                // this client ends, so clients are never served concurrently.
                final Socket client = _socket.accept();
                DpsLog.d(DpsLogCategory.PROOFING, "Connected to client %s", client);

                in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Auto-flush is on, so each println reply reaches the client at once.
                out = new PrintWriter(client.getOutputStream(), true);

                // isConnected() stays true after close, so the closed state is checked as well
                while (client.isConnected() && !client.isClosed()) {
                    try {
                        final String clientCommand = in.readLine();

                        // readLine returns null when the client has closed its side; closing here
                        // makes the inner loop condition false, so continue exits it.
                        if (null == clientCommand) {
                            DpsLog.d(DpsLogCategory.PROOFING, "No more client commands. Closing client connection.");
                            client.close();
                            continue;
                        }

                        // Commands match the whole line without its terminator, case-sensitive; an
                        // unknown command is only logged and the client gets no reply.
                        switch(clientCommand) {
                            case "getDeviceName":
                                DpsLog.d(DpsLogCategory.PROOFING, "getDeviceName: %s", _deviceName);
                                out.println(_deviceName);
                                break;
                            case "getAccount":
                                final String adobeID = _uxAuthManager.getUserProfile().getAdobeID();
                                DpsLog.d(DpsLogCategory.PROOFING, "getAccount: %s", adobeID);
                                out.println(adobeID);
                                break;
                            default:
                                DpsLog.w(DpsLogCategory.PROOFING, "Unrecognized command %s", clientCommand);
                                break;
                        }
                    } catch (final IOException e) {
                        DpsLog.e(DpsLogCategory.PROOFING, e);
                    } finally {
                        if (!client.isClosed()) {
                            client.close();
                        }
                    }
                }
            } catch (final IOException e) {
                DpsLog.e(DpsLogCategory.PROOFING, e);
            } finally {
                // Streams are opened per client and reset to null at the top of each pass, so only
                // this client's streams are closed here.
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PROOFING, e);
                    }
                }

                if (null != out) {
                    out.close();
                }
            }
        }

        DpsLog.d(DpsLogCategory.PROOFING, "Socket connection closed on port %d", _socket.getLocalPort());
    }

}
