/*
 * Creates MuPdfDocument instances and runs their background work on a single MuPdfWorkerThread.
 * The constructor starts that thread and blocks until its message loop can accept posts, so
 * postToWorkerThread can be used once construction returns. Documents are cached by file path in
 * the shared map, are reference counted, and receive the statically injected bitmap pool.
 */
package com.elretor.destinations.pdf;

import android.content.Context;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary {

    @Inject
    static BitmapPool _bitmapPool;

    private static MuPdfWorkerThread _workerThread = null;

    public MuPdfLibrary(Context context) {
        super(context);

        _initialized = true;

        // Start up worker thread and wait for it to be ready to handle messages
        Object readySignal = new Object();
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();
        synchronized(readySignal) {
            try {
                // The while check covers a notify sent before this thread reached wait as well as
                // spurious wakeups; an interrupt ends the wait early.
                while(!_workerThread.isReady()) {
                    readySignal.wait();
                }
            } catch(InterruptedException e) {
            }
        }
    }

    @Override
    public synchronized MuPdfDocument newPdfDocument(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        MuPdfDocument pdfDoc = (MuPdfDocument) _pdfDocMap.get(filePath);
        if (pdfDoc == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            pdfDoc = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, pdfDoc);
        }

        // Every call adds a reference, cache hits included, so each call must be matched by one
        // releasePdfDocument.
        pdfDoc.AddRef();
        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnableObj) {
        _workerThread.post(runnableObj);
    }

}
