// Stand-in for the analytics SDK's Analytics (com.adobe.mobile), which is not available to this
// build. It sends nothing; each call is recorded (see Recorder), with a copy of its data.
package com.adobe.mobile;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {

    private Analytics() { }

    public static void trackState(String state, Map<String, Object> contextData) {
        Recorder.record("Analytics.trackState", state, copy(contextData));
    }

    public static void trackAction(String action, Map<String, Object> contextData) {
        Recorder.record("Analytics.trackAction", action, copy(contextData));
    }

    public static void processReferrer(Context context, Intent intent) {
        Recorder.record("Analytics.processReferrer", context, intent);
    }

    /**
     * No tracking identifier exists without the SDK's servers; callers fall back.
     */
    public static String getTrackingIdentifier() {
        return null;
    }

    private static Map<String, Object> copy(Map<String, Object> data) {
        return data == null ? null : new HashMap<String, Object>(data);
    }
}
