/*
 * Gathers the proofing service's object creation and system-service lookups in one injectable
 * singleton: it builds the socket listener and notification builders and casts context system
 * services to NsdManager and NotificationManager. ProofingService reaches all of these only
 * through this class.
 */
package com.elretor.destinations.proofing;

import android.app.NotificationManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.support.v4.app.NotificationCompat;

import java.net.ServerSocket;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wraps object creation and system service lookups in overridable methods.
 */

@Singleton
public class ProofingUtils {

    @Inject
    public ProofingUtils(){};

    public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable(final ServerSocket socket, final String deviceName) {
        return new MDnsSocketListenerRunnable(socket, deviceName);
    }

    public NotificationCompat.Builder createNotificationBuilder(Context context) {
        return new NotificationCompat.Builder(context);
    }

    public NsdManager getNsdManager(final Context context) {
        // The cast relies on the context returning an NsdManager for NSD_SERVICE.
        return ((NsdManager) context.getSystemService(Context.NSD_SERVICE));
    }

    public NotificationManager getNotificationManager(final Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
