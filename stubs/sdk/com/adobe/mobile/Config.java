// Stand-in for the analytics SDK's Config (com.adobe.mobile), which is not available to this
// build. It keeps what it is given and records each call (see Recorder).
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps each setting in static fields and records every setter call to Recorder; unlike the real
 * Config, collectLifecycleData and pauseCollectingLifecycleData only record the call and gather no
 * lifecycle data.
 */
public final class Config {

    private static Context _context;
    private static int _smallIconResourceId;
    private static MobilePrivacyStatus _privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;
    private static Boolean _debugLogging = false;
    private static String _pushIdentifier;

    private Config() { }

    public static synchronized void setContext(Context context) {
        _context = context;
        Recorder.record("Config.setContext", context);
    }

    public static synchronized void setSmallIconResourceId(int resourceId) {
        _smallIconResourceId = resourceId;
        Recorder.record("Config.setSmallIconResourceId", resourceId);
    }

    public static synchronized MobilePrivacyStatus getPrivacyStatus() {
        return _privacyStatus;
    }

    public static synchronized void setPrivacyStatus(MobilePrivacyStatus status) {
        _privacyStatus = status;
        Recorder.record("Config.setPrivacyStatus", status);
    }

    public static synchronized void setDebugLogging(Boolean debugLogging) {
        _debugLogging = debugLogging;
        Recorder.record("Config.setDebugLogging", debugLogging);
    }

    public static synchronized void setPushIdentifier(String pushIdentifier) {
        _pushIdentifier = pushIdentifier;
        Recorder.record("Config.setPushIdentifier", pushIdentifier);
    }

    /**
     * No user identifier is ever set through this stand-in.
     */
    public static String getUserIdentifier() {
        return null;
    }

    public static void collectLifecycleData(Activity activity) {
        Recorder.record("Config.collectLifecycleData", activity);
    }

    public static void pauseCollectingLifecycleData() {
        Recorder.record("Config.pauseCollectingLifecycleData");
    }

    static synchronized void reset() {
        _context = null;
        _smallIconResourceId = 0;
        _privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;
        _debugLogging = false;
        _pushIdentifier = null;
    }
}
