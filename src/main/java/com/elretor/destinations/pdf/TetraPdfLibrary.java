/*
 * PDF back end built on the native Adobe Reader engine. The constructor loads the shared library
 * from the app's data directory and, only if that succeeds, initializes the app layer and creates
 * the viewer that owns the worker thread and the cache. Documents are cached by path and reference
 * counted. If initialization fails, newPdfDocument returns null, and posts and cache trims do
 * nothing while no viewer exists.
 */
package com.elretor.destinations.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

public class TetraPdfLibrary extends PdfLibrary {

    private static ARViewer _arViewer = null;

    public TetraPdfLibrary(Context context) {
        super(context);

        // Load Adobe reader shared library
        _initialized = JNIInitializer.ensureInit(context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");
        if (_initialized) {
            ARApp.init(_appContext);
            _arViewer = new ARViewer(_appContext, this);
        } else {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    @Override
    public synchronized PdfDocument newPdfDocument(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        // The path check comes first, so an empty path throws even when initialization failed.
        if (!_initialized) {
            return null;
        }

        // Notify the bitmap pool that a pdf document is being requested.
        ARApp.getBitmapPool().onNewPDFDocument();

        PdfDocument pdfDoc = _pdfDocMap.get(filePath);
        if (pdfDoc == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            pdfDoc = new TetraPdfDocument(this, filePath);
            _pdfDocMap.put(filePath, pdfDoc);
        }

        pdfDoc.AddRef();
        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnableObj) {
        if(_arViewer != null) {
            _arViewer.postToWorkerThread(runnableObj);
        }
    }

    public synchronized void trimCache(ARDocViewManager docViewManagerExcluded) {
        if(_arViewer != null) {
            _arViewer.trimCache(docViewManagerExcluded);
        }
    }

}
