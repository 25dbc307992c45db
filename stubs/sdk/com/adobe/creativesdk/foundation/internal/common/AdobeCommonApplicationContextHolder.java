// Stand-in for the Creative SDK's AdobeCommonApplicationContextHolder, which is not available to
// this build. It keeps the application context it is given.
package com.adobe.creativesdk.foundation.internal.common;

import android.content.Context;

public class AdobeCommonApplicationContextHolder {

    private static final AdobeCommonApplicationContextHolder _sharedInstance = new AdobeCommonApplicationContextHolder();

    private Context _applicationContext;

    private AdobeCommonApplicationContextHolder() { }

    public static AdobeCommonApplicationContextHolder getSharedApplicationContextHolder() {
        return _sharedInstance;
    }

    public synchronized void setApplicationContext(Context context) {
        _applicationContext = context;
    }
}
