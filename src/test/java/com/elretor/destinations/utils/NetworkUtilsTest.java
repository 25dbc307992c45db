/*
 * Drives NetworkUtils from the app's graph by swapping the active network in Robolectric's
 * ConnectivityManager shadow. isOnline reads that network directly, while the change signal fires
 * only after a connectivity broadcast has been delivered on the main looper. Each change carries
 * old and new network objects, so the network NetworkUtils last recorded decides the old value.
 */
package com.elretor.destinations.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * NetworkUtils from the app's graph, under Robolectric's connectivity shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void reportsOnlineAndOfflineAndSignalsTheChange() {
        Context context = MainApplication.getAppContext();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkUtils networkUtils = MainApplication.getApplication().getApplicationGraph().get(NetworkUtils.class);

        // Set straight on the shadow, the network state is visible to isOnline at once, without
        // any broadcast.
        connectivity.setActiveNetworkInfo(disconnected);
        assertFalse(networkUtils.isOnline());
        connectivity.setActiveNetworkInfo(wifi);
        assertTrue(networkUtils.isOnline());
        // This broadcast, sent while wifi is active, makes wifi the recorded network that the
        // final old-value assertion needs. It runs before the handler is added, so its own change
        // is not counted.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, and idling it runs the pending receivers
        // now.
        shadowOf(Looper.getMainLooper()).idle();

        final List<PropertyChange<NetworkUtils>> changes = new ArrayList<>();
        Signal.Handler<PropertyChange<NetworkUtils>> handler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
            @Override
            public void onDispatch(PropertyChange<NetworkUtils> change) {
                changes.add(change);
            }
        };
        networkUtils.getNetworkChangedSignal().add(handler);
        // A requester that stops does not end the broadcasts the signal's listeners rely on.
        networkUtils.monitorNetworkState(this);
        networkUtils.stopMonitoringNetworkState(this);

        // Having no active network at all counts as offline and is reported as a new value of
        // null.
        connectivity.setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(networkUtils.isOnline());
        // Exactly one change arrives, so the broadcast after stopMonitoringNetworkState still
        // reached the signal.
        assertEquals(1, changes.size());
        assertSame(wifi, changes.get(0).getOldValue());
        assertNull(changes.get(0).getNewValue());
    }
}
