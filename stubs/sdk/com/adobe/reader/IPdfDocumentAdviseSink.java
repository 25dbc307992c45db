// Stand-in for the Reader library's IPdfDocumentAdviseSink (com.adobe.reader), which is not
// available to this build: the callback for a rendered page.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink {
    /**
     * @param status 0 ok; 5 timed out, 6 cancelled, 7 out of memory.
     */
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
