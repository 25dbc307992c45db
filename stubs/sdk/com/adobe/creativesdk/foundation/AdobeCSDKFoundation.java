// Stand-in for the Creative SDK's AdobeCSDKFoundation (com.adobe.creativesdk.foundation), which is
// not available to this build. It keeps the context it is given and starts nothing.
package com.adobe.creativesdk.foundation;

import android.content.Context;

public final class AdobeCSDKFoundation {

    private static Context _context;

    private AdobeCSDKFoundation() { }

    public static synchronized void initializeCSDKFoundation(Context context) {
        _context = context;
    }
}
