/*
 * Base for the PDF back ends. It keeps documents in a map keyed by path, closes and removes a
 * document when its last reference is released, and holds one extra reference to the most recently
 * rendered document. All fields are static, so every library instance shares them, and each
 * constructor replaces the context and starts a fresh empty map. Subclasses create the documents
 * and supply the worker thread.
 */
package com.elretor.destinations.pdf;

import android.content.Context;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PdfLibrary {

    /**
     * Set by subclass constructors; while it is false, releasePdfDocument does nothing.
     */
    protected static boolean _initialized = false;
    protected static Context _appContext = null;
    protected static PdfDocument _currentPdf = null;
    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

    public PdfLibrary(Context context) {
        if (context == null) {
            throw new NullPointerException("context was null");
        }

        _appContext = context;
        _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
    }

    public abstract PdfDocument newPdfDocument(String filePath);

    public synchronized void releasePdfDocument(PdfDocument pdfDoc) {
        if (!_initialized) {
            return;
        }

        if (pdfDoc != null) {
            // A document is closed only when its count reaches zero; documents still held
            // elsewhere stay in the map.
            if (pdfDoc.Release() == 0) {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());
                pdfDoc.close();
                _pdfDocMap.remove(pdfDoc.getFilePath());
            }
        }
    }

    public synchronized void onGetPageBitmap(PdfDocument pdfDoc) {
        // Simple limit on the number of open pdf documents: release the pdf
        // document for which a bitmap was last requested and keep a reference
        // to the one now being rendered.
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());
        // Example: if document A was rendered last, rendering B drops the library's reference on
        // A, closing A if nothing else holds it, and adds a reference on B. The first call passes
        // null and releases nothing.
        releasePdfDocument(_currentPdf);
        _currentPdf = pdfDoc;
        _currentPdf.AddRef();
    }

    public synchronized void logResourceInformation() {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary: %d pdf documents are currently open.", _pdfDocMap.size());
        for (String docName : ((AbstractMap<String, PdfDocument>) _pdfDocMap).keySet()) {
            DpsLog.v(DpsLogCategory.PDF, "PdfLibrary: pdf document is open: %s",docName);
        }
    }

    public PdfDocument getCurrentPdf() {
        return _currentPdf;
    }
    public abstract void postToWorkerThread(Runnable runnableObj);
}
