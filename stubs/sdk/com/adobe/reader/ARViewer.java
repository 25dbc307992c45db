// Stand-in for the Reader library's ARViewer (com.adobe.reader), whose native library is not
// available to this build. JNIInitializer.ensureInit returns false, so it is never created.
package com.adobe.reader;

import android.content.Context;

public class ARViewer {

    public ARViewer(Context context, Object pdfLibrary) {
        throw new UnsupportedOperationException("The Reader library is not available");
    }

    public void postToWorkerThread(Runnable runnable) {
        throw new UnsupportedOperationException("The Reader library is not available");
    }

    public void trimCache(ARDocViewManager docViewManagerExcluded) {
        throw new UnsupportedOperationException("The Reader library is not available");
    }
}
