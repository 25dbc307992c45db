/*
 * Android foreground service that advertises the device on the local network for proofing and
 * serves its socket listener. onCreate builds an ongoing notification and enters the foreground;
 * onStartCommand then dispatches on the intent action. ENABLE opens a server socket on a free
 * port, runs MDnsSocketListenerRunnable on the background executor and registers a "_http._tcp."
 * DNS-SD service for that port. DISABLE unregisters, closes the socket, which ends the listener
 * loop, and stops the service. The two progress actions toggle an indeterminate bar on the same
 * notification. _registrationListener and _serverSocket carry the started state between these
 * calls.
 */
package com.elretor.destinations.proofing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;

public class ProofingService extends Service {

    // Use this to create an explicit intent...
    static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
    static final String CANONICAL_CLASS_NAME = ProofingService.class.getCanonicalName();

    private static final Set<Object> _enableProofingCallers = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    /**
     * Kept so the progress actions can change and repost the same notification built in onCreate.
     */
    private NotificationCompat.Builder _notificationBuilder = null;

    /**
     * Non-null while a registration is recorded; start uses it to refuse a second start and stop
     * uses it to know what to unregister.
     */
    private NsdManager.RegistrationListener _registrationListener = null;

    /**
     * Kept so stop can close it, which is what ends the listener's accept loop.
     */
    private ServerSocket _serverSocket = null;

    @Inject static ProofingUtils _proofingUtils;
    @Inject BackgroundExecutor _executor;
    @Inject DeviceUtils _deviceUtils;

    private final String _deviceName;

    public ProofingService() {
        // Must run before the next line, since _deviceUtils is only set by this injection; the
        // readable name is then read once per service instance.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _deviceName = _deviceUtils.getDeviceReadableName();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DpsLog.i(DpsLogCategory.PROOFING, "Proofing service %d created.", this.hashCode());

        _notificationBuilder = _proofingUtils.createNotificationBuilder(this);
        _notificationBuilder.setOngoing(true);

        _notificationBuilder.setContentTitle(this.getResources().getString(R.string.proofing_notification_title));
        _notificationBuilder.setContentText(this.getResources().getString(R.string.proofing_notification_subtext));
        _notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);// show on LockScreen

        Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, ProofingActivity.class.getCanonicalName());

        _notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));

        // The same id is passed to notify in onStartCommand, so those calls replace this
        // notification rather than adding another.
        startForeground(40083, _notificationBuilder.build());
    }

    private void startMDnsService() {
        if (_registrationListener != null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Tried starting mDNS service before stopping previous service.");
        } else {

            try {
                // Port 0 lets the system pick any free port; the real port is read back and
                // advertised.
                final ServerSocket socket = new ServerSocket(0);
                _serverSocket = socket;
                final int port = socket.getLocalPort();

                Runnable socketListener = _proofingUtils.createMDnsSocketListenerRunnable(socket, _deviceName);

                // Runs on the executor because accept blocks until a client connects.
                _executor.execute(socketListener);

                // If opening the socket throws, neither the listener nor the registration starts
                // and _registrationListener stays null, so a later ENABLE can try again.
                _registrationListener = startMDnsService(port);

            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to start mDNS service");
            }
        }
    }

    private NsdManager.RegistrationListener startMDnsService(final int port) {
        NsdServiceInfo serviceInfo  = new NsdServiceInfo();

        String serviceName = "DPS Preflight";
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType("_http._tcp.");
        serviceInfo.setPort(port);

        // The callbacks only log; the listener is stored whether or not registration succeeds.
        NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Registration Failed: %d", errorCode);
            }

            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Un-Registration Failed: %d", errorCode);
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Registration Succeeded!");
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Un-Registration Succeeded!");
            }
       };

        NsdManager nsdManager = _proofingUtils.getNsdManager(this);
        // Registration completes asynchronously through the callbacks; the same listener object is
        // returned so it can later be passed to unregisterService.
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);

        return registrationListener;
    }

    private void stopMDnsService() {
        if (_registrationListener == null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Stopping mDNS service when a service was not started.");
        } else {
            NsdManager nsdManager = _proofingUtils.getNsdManager(this);
            nsdManager.unregisterService(_registrationListener);
            _registrationListener = null;
        }
        // The socket is closed even when no registration is recorded, so an open socket is always
        // released.
        if (_serverSocket != null) {
            try {
                _serverSocket.close();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to close mDNS socket");
            }
            _serverSocket = null;
        }
    }

    @Override
    public void onDestroy() {
        // Skips the warning stopMDnsService would log when nothing was started, e.g. after DISABLE
        // already cleared both fields.
        if (_registrationListener != null || _serverSocket != null) {
            stopMDnsService();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return null because this service can't be bound to.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        final String action = intent.getAction();

        DpsLog.d(DpsLogCategory.PROOFING, "Proofing service %d received action %s", this.hashCode(), action);

        if ("dps.action.ENABLE_PROOFING".equals(action)) {
            startMDnsService();
        } else if ("dps.action.DISABLE_PROOFING".equals(action)) {
            stopMDnsService();
            stopSelf();
        } else if ("dps.action.ENABLE_PROOFING_PROGRESS".equals(action)) {
            // An indeterminate bar shows ongoing work; the DISABLE branch passes false with max 0,
            // which removes the bar.
            _notificationBuilder.setProgress(0, 0, true);
            NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(40083, _notificationBuilder.build());
        } else if ("dps.action.DISABLE_PROOFING_PROGRESS".equals(action)) {
            _notificationBuilder.setProgress(0, 0, false);
            NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(40083, _notificationBuilder.build());
        } else {
            DpsLog.e(DpsLogCategory.PROOFING, "Unhandled intent action: %s", action);
        }

        // START_NOT_STICKY: if the system kills the service it is not recreated, so advertising
        // stays off until a new ENABLE intent arrives.
        return Service.START_NOT_STICKY;
    }
}
