// Stand-in for the Creative SDK's AdobeAuthSessionHelper, which is not available to this build.
// Between onStart and onStop it hears the sign-in stand-in's results and passes them to its
// callback.
package com.adobe.creativesdk.foundation.auth;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AdobeAuthSessionHelper {

    public interface IAdobeAuthStatusCallback {
        void call(AdobeAuthStatus status, AdobeAuthException exception);
    }

    public enum AdobeAuthStatus {
        AdobeAuthLoggedIn,
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed,
        AdobeAuthLogoutAttemptFailed
    }

    private static final List<AdobeAuthSessionHelper> _started = new ArrayList<AdobeAuthSessionHelper>();

    private final IAdobeAuthStatusCallback _callback;

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback) {
        _callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) { }

    public void onStart() {
        synchronized (_started) {
            if (!_started.contains(this)) {
                _started.add(this);
            }
        }
    }

    public void onResume() { }

    public void onPause() { }

    public void onStop() {
        synchronized (_started) {
            _started.remove(this);
        }
    }

    public void onDestroy() {
        onStop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    /**
     * Passes a status to the callback of every started helper.
     */
    static void report(AdobeAuthStatus status, AdobeAuthException exception) {
        List<AdobeAuthSessionHelper> started;
        synchronized (_started) {
            started = new ArrayList<AdobeAuthSessionHelper>(_started);
        }
        for (AdobeAuthSessionHelper helper : started) {
            if (helper._callback != null) {
                helper._callback.call(status, exception);
            }
        }
    }
}
