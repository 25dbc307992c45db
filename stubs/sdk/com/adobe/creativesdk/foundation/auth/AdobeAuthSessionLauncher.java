// Stand-in for the Creative SDK's AdobeAuthSessionLauncher, which is not available to this build:
// the activity and request code a sign-in would be started from.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

public class AdobeAuthSessionLauncher {
    private final Activity _activity;
    private final int _requestCode;

    private AdobeAuthSessionLauncher(Activity activity, int requestCode) {
        _activity = activity;
        _requestCode = requestCode;
    }

    public static class Builder {
        private Activity _activity;
        private int _requestCode;

        public Builder() { }

        public Builder withActivity(Activity activity) {
            _activity = activity;
            return this;
        }

        public Builder withRequestCode(int requestCode) {
            _requestCode = requestCode;
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            return new AdobeAuthSessionLauncher(_activity, _requestCode);
        }
    }
}
