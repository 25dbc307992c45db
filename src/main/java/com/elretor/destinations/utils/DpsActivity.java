/*
 * Base activity that logs each lifecycle callback, records the lifecycle phase for
 * isActivityStopped and isActivityResumed, and registers itself as the application's current
 * activity from onStart until its own onDestroy. While resumed, it watches the display rotation
 * and dispatches a signal when the rotation jumps to the opposite value. Cordova start-for-result
 * and permission requests get a request code from a rotating pool. The matching result callback
 * looks that code up and passes the result to the issuing interface with the code that interface
 * chose. Activity results also reach the injected purchasing service, and pending purchases are
 * cancelled on destroy.
 */
package com.elretor.destinations.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.purchasing.PurchasingService;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.webview.DpsCordovaInterfaceImpl;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class DpsActivity extends AppCompatActivity {
    private OrientationEventListener _orientationListener;
    /**
     * Phase set by the most recent lifecycle callback; onRestart leaves it alone, so it goes from
     * STOPPED to STARTED in the onStart that follows.
     */
    enum ActivityState {UNINITIALIZED, CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED}
    private ActivityState _activityState = ActivityState.UNINITIALIZED;
    /**
     * Ties a pool request code to the interface that made the request and the code that interface
     * chose, so a result can be routed back under the original code.
     */
    private class CordovaRequest {
        public DpsCordovaInterfaceImpl dpsCordovaInterface;
        public int marshalledRequestCode;
        public int originalRequestCode;
    }

    /**
     * Pending Cordova requests keyed by pool code; an entry is removed when its result arrives,
     * and a code reused after wraparound replaces the older entry.
     */
    private HashMap<Integer, CordovaRequest> _cordovaRequestMap = new HashMap<>();
    /**
     * Size of the code pool, so pool codes run from 0 to 1023.
     */
    private final int MAX_CORDOVA_REQUESTS = 1024;
    /**
     * Next pool code; it is reduced modulo the pool size before use, so between calls it may hold
     * 1024.
     */
    private int _requestCodeIndex = 0;

    /**
     * -1 matches no Surface rotation constant, so the first orientation callback only records the
     * rotation and cannot count as a flip.
     */
    private int _lastRotation = -1;

    private SignalFactory.SignalImpl<Void> _deviceFlippedSignal;

    @Inject
    PurchasingService _purchasingService;

    @Inject
    static SignalFactory _signalFactory;

    public DpsActivity() {
        _deviceFlippedSignal = _signalFactory.createSignal();
    }

    public Signal<Void> getDeviceFlippedSignal() {
        return _deviceFlippedSignal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DpsLog.d(DpsLogCategory.ACTIVITY,
                "%s@%x - onCreate(%x)",
                getClass().getSimpleName(),
                hashCode(),
                savedInstanceState != null ? savedInstanceState.hashCode() : 0);
        super.onCreate(savedInstanceState);

        _activityState = ActivityState.CREATED;

        // Get notified when the phone is flipped 180 degrees.
        _orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL ) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Compares display rotations, not the raw sensor angle passed in, so only
                // rotations the display actually takes are seen.
                final int rotation = getWindowManager().getDefaultDisplay().getRotation();

                // Fires only on a jump between opposite rotations in consecutive callbacks;
                // turning through 0, 90, 180 records each step and never dispatches.
                if ( (_lastRotation == Surface.ROTATION_0 && rotation == Surface.ROTATION_180) ||
                        (_lastRotation == Surface.ROTATION_180 && rotation == Surface.ROTATION_0) ||
                        (_lastRotation == Surface.ROTATION_90 && rotation == Surface.ROTATION_270) ||
                        (_lastRotation == Surface.ROTATION_270 && rotation == Surface.ROTATION_90) ) {

                    _deviceFlippedSignal.dispatch(null);
                }

                // Save it so we can detect the next change
                _lastRotation = rotation;

            }
        };
    }

    @Override
    protected void onStart() {
        DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%x - onStart()", getClass().getSimpleName(), hashCode());
        super.onStart();

        _activityState = ActivityState.STARTED;
        // Keep the current Activity globally
        MainApplication.setCurrentActivity(this);
    }



    @Override
    protected void onResume() {
        DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%x - onResume()", getClass().getSimpleName(), hashCode());
        super.onResume();

        // The listener from onCreate runs only while resumed; onPause disables it, so no flips are
        // reported while paused.
        _orientationListener.enable();

        _activityState = ActivityState.RESUMED;
    }

    @Override
    protected void onPause() {
        DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%x - onPause(), isFinishing():%b", getClass().getSimpleName(), hashCode(), isFinishing());
        super.onPause();

        _orientationListener.disable();

        _activityState = ActivityState.PAUSED;
    }

    @Override
    protected void onStop() {
        DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%x - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), hashCode(), isChangingConfigurations());
        super.onStop();

        // The current activity is not cleared here; it is only cleared in onDestroy.

        _activityState = ActivityState.STOPPED;
    }

    @Override
    protected void onRestart() {
        DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%x - onRestart()", getClass().getSimpleName(), hashCode());
        super.onRestart();
    }


    @Override
    protected void onDestroy() {
        DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%x - onDestroy(), isFinishing():%b, isChangingConfigurations():%b",
                getClass().getSimpleName(), hashCode(), isFinishing(), isChangingConfigurations());
        // Runs before super.onDestroy; it clears the global only if this instance is still
        // current, so a newer activity that registered in its onStart is kept.
        clearReferences();
        super.onDestroy();
        // Runs on every destroy, whether or not the activity is finishing.
        if(_purchasingService != null) {
            _purchasingService.cancelPurchases();
        }

        _activityState = ActivityState.DESTROYED;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%x - onConfigurationChanged() to %s",
                getClass().getSimpleName(),
                hashCode(),
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), hashCode(),
                isFinishing(),
                isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);

        // Synchronized on this, like createCordovaRequest, so the lookup and removal cannot
        // interleave with storing a new entry under a reused code.
        synchronized (this) {
            CordovaRequest r = _cordovaRequestMap.get(requestCode);
            if(r != null) {
                r.dpsCordovaInterface.onActivityResult(r.originalRequestCode, resultCode, data);
                // Removed after delivery so a later reuse of this code is not taken as still
                // pending.
                _cordovaRequestMap.remove(requestCode);
            }
        }

        // The purchasing service sees every result, including one just routed to a Cordova
        // interface, and gets the code as delivered here.
        if ( _purchasingService != null ) {
            _purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%x - onSaveInstanceState(%x)", getClass().getSimpleName(), hashCode(), outState.hashCode());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%x - onRestoreInstanceState(%x)", getClass().getSimpleName(), hashCode(),
                savedInstanceState != null ? savedInstanceState.hashCode() : 0);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so that its font handling applies to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void startActivityForResult(DpsCordovaInterfaceImpl dpsCordovaInterface, Intent intent, int requestCode, Bundle options) {
        // The caller's code is swapped for a pool code; onActivityResult maps it back before
        // calling the interface.
        CordovaRequest newCordovaRequest = createCordovaRequest(dpsCordovaInterface, requestCode);
        super.startActivityForResult(intent, newCordovaRequest.marshalledRequestCode, options);
    }

    @SuppressLint("NewApi")
    public void requestPermissions(DpsCordovaInterfaceImpl dpsCordovaInterface, String[] permissions, int requestCode) {
        CordovaRequest newCordovaRequest = createCordovaRequest(dpsCordovaInterface, requestCode);
        // Activity.requestPermissions exists from API 23 on; the NewApi lint check is suppressed
        // here, so callers must only use this on such devices.
        super.requestPermissions(permissions, newCordovaRequest.marshalledRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unknown codes are ignored. For a known code, a JSONException from the interface is
        // logged, and the entry is still removed.
        CordovaRequest r = _cordovaRequestMap.get(requestCode);
        if(r != null) {
            try {
                r.dpsCordovaInterface.onRequestPermissionResult(r.originalRequestCode, permissions, grantResults);
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.PLUGIN, "JSONException: Parameters fed into the method are not valid");
                e.printStackTrace();
            }
            _cordovaRequestMap.remove(requestCode);
        }
    }

    private synchronized CordovaRequest createCordovaRequest(DpsCordovaInterfaceImpl dpsCordovaInterface, int requestCode) {
        // For wrap around
        _requestCodeIndex = _requestCodeIndex % MAX_CORDOVA_REQUESTS;
        CordovaRequest newCordovaRequest = new CordovaRequest();
        newCordovaRequest.dpsCordovaInterface = dpsCordovaInterface;
        newCordovaRequest.marshalledRequestCode = _requestCodeIndex;
        newCordovaRequest.originalRequestCode = requestCode;
        CordovaRequest prevCordovaRequest = _cordovaRequestMap.put(_requestCodeIndex, newCordovaRequest);
        if (prevCordovaRequest != null)
        {
            DpsLog.w(DpsLogCategory.PLUGIN, "createCordovaRequest overwrites outstanding request");
        }
        _requestCodeIndex++;
        return newCordovaRequest;
    }

    private void clearReferences() {
        Activity currActivity = MainApplication.getCurrentActivity();

        // Compared with equals, so a different activity that became current after this one is left
        // registered.
        if (this.equals(currActivity)) {
            MainApplication.setCurrentActivity(null);
        }
    }

    public boolean isActivityStopped() {
        // True only from onStop until the next onStart or onDestroy.
        return _activityState == ActivityState.STOPPED;
    }

    public boolean isActivityResumed() {
        return _activityState == ActivityState.RESUMED;
    }
}
