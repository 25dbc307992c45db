// Stand-in for the Reader library's PageView (com.adobe.reader), whose native library is not
// available to this build. JNIInitializer.ensureInit returns false, so it is never created.
package com.adobe.reader;

public class PageView {

    public PageView(Object pdfDocument) {
        throw new UnsupportedOperationException("The Reader library is not available");
    }

    public void openDocument(Object request) {
        throw new UnsupportedOperationException("The Reader library is not available");
    }

    public void getPageBitmap(Object request) {
        throw new UnsupportedOperationException("The Reader library is not available");
    }

    public void cancelGetPageBitmap() {
        throw new UnsupportedOperationException("The Reader library is not available");
    }

    public void closeDocument() {
        throw new UnsupportedOperationException("The Reader library is not available");
    }
}
