package com.elretor.destinations.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports whether the device is online and signals connectivity changes. The old and new values of
 * each change are the previous and current active {@link NetworkInfo}, either of which may be null.
 */
@Singleton
public class NetworkUtils {

    private final Context _context;
    private final ConnectivityManager _connectivityManager;
    private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;

    /**
     * Whoever asked for connectivity broadcasts. The receiver stays registered while this is not
     * empty; the changed signal counts as a requester once someone asks for it.
     */
    private final Set<Object> _requesters = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    private boolean _isReceiverRegistered = false;
    private NetworkInfo _lastNetworkInfo;

    private final BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo oldValue;
            NetworkInfo newValue = _connectivityManager.getActiveNetworkInfo();
            synchronized (NetworkUtils.this) {
                oldValue = _lastNetworkInfo;
                _lastNetworkInfo = newValue;
            }
            DpsLog.d(DpsLogCategory.NETWORK, "Network changed from %s to %s", oldValue, newValue);
            _networkChangedSignal.dispatch(new PropertyChange<NetworkUtils>(NetworkUtils.this, "networkInfo", oldValue, newValue, null));
        }
    };

    @Inject
    public NetworkUtils(Context context, SignalFactory signalFactory) {
        _context = context.getApplicationContext();
        _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _networkChangedSignal = signalFactory.createSignal();
    }

    /**
     * @return true if there is an active network and it is connected
     */
    public boolean isOnline() {
        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal() {
        monitorNetworkState(_networkChangedSignal);
        return _networkChangedSignal;
    }

    /**
     * Starts listening for connectivity changes on behalf of the requester, if nobody else has.
     */
    public synchronized void monitorNetworkState(Object requester) {
        _requesters.add(requester);
        if (!_isReceiverRegistered) {
            _lastNetworkInfo = _connectivityManager.getActiveNetworkInfo();
            _context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            _isReceiverRegistered = true;
        }
    }

    /**
     * Stops listening for connectivity changes once the last requester has stopped.
     */
    public synchronized void stopMonitoringNetworkState(Object requester) {
        _requesters.remove(requester);
        if (_requesters.isEmpty() && _isReceiverRegistered) {
            _context.unregisterReceiver(_connectivityReceiver);
            _isReceiverRegistered = false;
        }
    }
}
