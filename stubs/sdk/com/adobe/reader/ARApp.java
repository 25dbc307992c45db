// Stand-in for the Reader library's ARApp (com.adobe.reader), whose native library is not
// available to this build. JNIInitializer.ensureInit returns false, so nothing may use it.
package com.adobe.reader;

import android.content.Context;

public final class ARApp {

    /** The Reader library's own bitmap pool. */
    public static final class BitmapPool {
        private BitmapPool() { }

        public void onNewPDFDocument() {
            throw new UnsupportedOperationException("The Reader library is not available");
        }
    }

    private ARApp() { }

    public static void init(Context context) {
        throw new UnsupportedOperationException("The Reader library is not available");
    }

    public static BitmapPool getBitmapPool() {
        throw new UnsupportedOperationException("The Reader library is not available");
    }
}
