/*
 * Renders PDF pages into pooled bitmaps with the MuPDF core and serves each page's links. The
 * constructor opens the file, counts its pages and reads the links of every page up front, and it
 * sets _opened only if all of that succeeds. getPageBitmapSync handles one draw at a time, guarded
 * by the inherited _renderPending flag, and first makes the library record this document as its
 * current render target. close marks the document closed at once but destroys the core later, on
 * the library's worker thread.
 */
package com.elretor.destinations.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.MuPDFCore;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.image.BitmapPool;
import com.elretor.destinations.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument {
    private MuPDFCore _muPdfCore = null;
    private int _numPages = 0;
    /**
     * Holds one link array per page, filled in the constructor, so getPageLinks never touches the
     * core.
     */
    private LinkInfo[][] _linkInfos = null;
    private final BitmapPool _bitmapPool;

    public MuPdfDocument(MuPdfLibrary pdfLib, BitmapPool bitmapPool, String filePath) {
        super(pdfLib, filePath);

        _bitmapPool = bitmapPool;

        try {
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            _linkInfos = new LinkInfo[_numPages][];
            for(int i=0; i < _numPages; i++) {
                _linkInfos[i] = _muPdfCore.getPageLinks(i);
            }
            _opened = true;
        }
        catch (Exception e) {
            _opened = false;
        }
        // A file that opens but has zero pages is logged the same way as one that failed to open,
        // yet _opened stays true for it.
        if(!_opened || _numPages == 0) {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
        }
    }

    @Override
    public synchronized void close() {
        super.close();

        // Destroying the core is queued on the worker thread, behind any runnables already posted
        // there, instead of running on the caller's thread.
        _pdfLibrary.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest request) {
        // Not used for MuPdf
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {
        RefCountedBitmap refBitmap = null;
        if(_opened) {
            // Only one draw may be in flight, so a second caller while the flag is set gets
            // UnsupportedOperationException; the finally block clears the flag on every exit.
            if (_renderPending.compareAndSet(false, true)) {
                _pdfLibrary.onGetPageBitmap(this);

                // The bitmap is exactly the source region's size; for example, srcRect
                // (0,0)-(400,300) gives a 400x300 bitmap.
                Dimension reqBitmapSize = new Dimension(request.srcRect.width(), request.srcRect.height());
                try {
                    refBitmap = _bitmapPool.getBitmap(reqBitmapSize, Bitmap.Config.ARGB_8888, false);
                    if (refBitmap != null) {
                        // This is the full page size at this zoom: a declared width of 612 at
                        // zoomLevel 1.5 gives 918, and srcRect then chooses the part of that
                        // scaled page to draw.
                        int pageW = (int) Math.round(request.declaredSize.width * request.zoomLevel);
                        int pageH = (int) Math.round(request.declaredSize.height * request.zoomLevel);
                        _muPdfCore.drawPage(refBitmap.getBitmap(), request.pageNum, pageW, pageH, request.srcRect.left, request.srcRect.top, request.srcRect.width(), request.srcRect.height(), request.isOverlay);

                        // Thread.interrupted also clears the interrupt flag; if the thread was
                        // interrupted, the drawn bitmap goes back to the pool and null is
                        // returned.
                        if (Thread.interrupted()) {
                            refBitmap.release();
                            refBitmap = null;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (RuntimeException e) {
                    if (refBitmap != null) {
                        refBitmap.release();
                        refBitmap = null;
                    }
                    throw e;
                } finally {
                    _renderPending.set(false);
                }
            } else {
                throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
            }
        }
        return refBitmap;
    }

    @Override
    public void cancelGetPageBitmap() {
        _renderPending.set(false);
    }

    @Override
    public LinkInfo[] getPageLinks(int pageNum) {
        return _linkInfos[pageNum];
    }

    private void closeInternal() {
        if(_muPdfCore != null) {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }


    }

}
