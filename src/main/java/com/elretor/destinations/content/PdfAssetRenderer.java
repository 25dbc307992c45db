/*
 * Renders one page of a PDF asset into a reference-counted bitmap, and refuses to run on the main
 * thread. Setters store the zoom, viewport, window size, justification and scaling behavior, some
 * under the object's own lock, and render() copies that state under the same lock. render() then
 * works out a source and a draw rectangle for one of three cases: overlay, sub-page region or
 * whole page. It sends a request to one of two backend methods, picked by a static flag in
 * PdfUtils, and both reuse one lazily created PdfDocument that unload() releases. The numeric
 * status in the response is turned into an exception or a bitmap tagged with the geometry used.
 */
package com.elretor.destinations.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.HorizontalJustification;
import com.elretor.destinations.articlemodel.PdfAsset;
import com.elretor.destinations.articlemodel.ScalingBehavior;
import com.elretor.destinations.articlemodel.VerticalJustification;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.image.BitmapFactory;
import com.elretor.destinations.image.RefCountedBitmap;
import com.elretor.destinations.image.RefCountedPdfBitmap;
import com.elretor.destinations.pdf.PdfDocument;
import com.elretor.destinations.pdf.PdfManager;
import com.elretor.destinations.pdf.PdfPageBitmapRequest;
import com.elretor.destinations.pdf.PdfPageBitmapResponse;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.PdfUtils;
import com.elretor.destinations.utils.concurrent.PrioritizedTaskScheduler;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Renders {@link PdfAsset}.
 */
public class PdfAssetRenderer extends AbstractRenderer {

    final FileUtils _fileUtils;

    /**
     * Cap on the anchor scaling factor, computed once from the asset; setScalingFactor applies it
     * only to renderers that are neither viewport scalable nor sub-page.
     */
    private final float _maxAnchorScalingFactor;

    BitmapFactory _bitmapFactory;

    private final PdfAsset _asset;

    private PdfManager _pdfManager = null;

    /**
     * Sub-page region in unscaled page units, multiplied by the zoom level in render(); null means
     * the whole page is rendered.
     */
    private final Rect _subPageRegion;

    /**
     * Set to true only by setScalingBehavior and never reset, so one call switches render() to the
     * overlay case for good.
     */
    private boolean _isOverlay = false;

    /**
     * Fixed at construction; decides whether setViewport is allowed and whether render() needs a
     * viewport before it can run.
     */
    private boolean _isViewportScalable = false;

    private float _scalingFactor = 1.0f;  // final scaling factor translates to zoom level

    private float _anchorScalingFactor = 1.0f;  // anchor scaling factor, passed as anchor zoom level

    /**
     * Viewport used by the last render; starts empty so the first render always passes the
     * changed-viewport check.
     */
    private Rect _prevViewportRect = new Rect();

    /**
     * Final and updated in place with set(); getViewport hands out this same object.
     */
    private final Rect _viewportRect = new Rect();

    private Dimension _contentDeclaredSize = null;

    /**
     * Copied under the lock in render(); for a sub-page region the copy is replaced by the
     * region's scaled size.
     */
    private Dimension _windowSize = null;

    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;

    private VerticalJustification _verticalJustification = VerticalJustification.TOP;

    private ScalingBehavior _scalingBehavior = null;

    /**
     * Created fresh for each getPageBitmapViaTetra call and cleared at its end; unload() detaches
     * whatever is current.
     */
    private PdfDocumentAdviseSink _sink = null;

    /**
     * Created lazily by either backend method and shared between them until unload() sets it back
     * to null.
     */
    private PdfDocument _pdfDoc = null;

    ThreadUtils _threadUtils;

    /**
     * Receives the asynchronous page result; a _status of -1 means no callback has arrived yet,
     * and the waiting thread loops on that value.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        public int _status = -1; // pending until the callback arrives.
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;
        /**
         * Lock owned by one getPageBitmapViaTetra call, separate from the renderer's own monitor,
         * so a render wait never blocks the setters.
         */
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        // Callback for receiving rendered page bitmap
        @Override
        public void onPageBitmapReady(int status, int pageNum, android.graphics.Bitmap bitmap, Rect cropBox) {

            // All fields are set under the lock before notify, so the waiting thread sees a
            // complete response once it wakes or finds the status already set.
            synchronized (_responseReadySignal) {
                _status = status;
                _pageNum = pageNum;
                _cropBox = cropBox;

                // Store the bitmap reference.
                _bitmap = bitmap;
                // If the callback runs before the waiter reaches wait(), this notify is lost, but
                // the waiter's loop tests _status first and does not wait at all.
                _responseReadySignal.notify();
            }
        }
    }

    /**
     * subPageRegion may be null for a whole-page render; the scheduler only goes to the
     * superclass.
     */
    public PdfAssetRenderer(PdfAsset asset, PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler
            , PdfManager pdfManager, boolean isViewportScalable, Rect subPageRegion, ThreadUtils threadUtils, BitmapFactory bitmapFactory, FileUtils fileUtils) {
        super(scheduler);

        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
        _subPageRegion = subPageRegion;
        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    /**
     * Renders the PDF page bitmap for the current viewport, scaling factor and sub-page region.
     *
     * @return The rendered bitmap
     */
    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {

        // Rendering blocks for up to 15 seconds in the asynchronous backend, so the main thread is
        // rejected outright.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        Rect srcRect;
        Dimension windowSize = null;
        Rect drawRect = new Rect();
        Rect viewportRect;
        float zoomLevel;
        float anchorZoomLevel;
        // Zoom, viewport and window size are copied under the lock so that setters running on
        // other threads cannot change them partway through one render.
        synchronized (this) {
            // A scalable renderer with no viewport would otherwise render the whole page, so the
            // job is cancelled instead.
            if (_isViewportScalable && _viewportRect.isEmpty()) {
                throw new CancellationException("render is canceled due to ViewportView's viewport is not set.");
            }
            viewportRect = new Rect(_viewportRect);
            zoomLevel = _scalingFactor;
            anchorZoomLevel = _anchorScalingFactor;
            if (_windowSize != null)
                windowSize = new Dimension(_windowSize.width, _windowSize.height);

            // Once a non-scalable renderer has rendered with one viewport, any later non-empty,
            // different viewport is an error; an empty stored viewport means no check yet.
            if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(viewportRect) && !_isViewportScalable) {
                // Renderers for non viewport scalable views throw if they get used with a new viewport.
                throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
            }
            _prevViewportRect.set(viewportRect);
        }

        // Prepare request parameters
        String pdfFilePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // The asset's page index is treated as one-based: 3 becomes 2, and 1, 0 or a negative
        // value all become 0.
        int pageIndex = Math.max(_asset.pageIndex - 1, 0);

        // Condition-1: If the asset is for an Overlay, srcRect is identical to drawRect.
        if (_isOverlay) {
            // The overlay rectangle comes from PdfUtils using window size, asset size, viewport,
            // scaling behavior, zoom and both justifications; source and draw rectangles are the
            // same.
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(windowSize, _asset.size, viewportRect, _scalingBehavior, zoomLevel, _verticalJustification, _horizontalJustification);
            drawRect.set(srcRect);
        }
        // Condition-2: If PdfAsset is a sub-page region, drawRect is srcRect moved to the region's origin.
        else if (_subPageRegion != null) {
            // Example: region (100,50,300,150) at zoom 2 gives srcRect (200,100,600,300) and a
            // window of 400x200; Math.round applies to each edge separately.
            int top = Math.round(_subPageRegion.top * zoomLevel);
            int bottom = Math.round(_subPageRegion.bottom * zoomLevel);
            int left = Math.round(_subPageRegion.left * zoomLevel);
            int right = Math.round(_subPageRegion.right * zoomLevel);
            srcRect = new Rect(left, top, right, bottom);
            windowSize = new Dimension(right - left, bottom - top);
            // Without a viewport, drawRect is srcRect moved to the origin, here (0,0,400,200), so
            // the bitmap holds just the region.
            if (!_isViewportScalable) {
                drawRect.set(srcRect);
                drawRect.offset(-left, -top);
            } else {
                if (!viewportRect.isEmpty()) {
                    // Clip to the viewport translated into page coordinates.
                    Rect localViewport = new Rect(viewportRect.left + left, viewportRect.top + top, viewportRect.right + left, viewportRect.bottom + top);
                    // Rect.intersect leaves the rectangle unchanged when there is no overlap, so
                    // it is emptied explicitly.
                    if (!srcRect.intersect(localViewport))
                        srcRect.setEmpty();
                    drawRect.set(srcRect);
                    drawRect.offset(-left, -top);
                }
            }
        }
        // Condition-3: If PdfAsset is a normal Asset with viewport scalable/non-scalable.
        else {
            // Example: a 612x792 page at zoom 1.5 gives srcRect (0,0,918,1188) before any viewport
            // clipping.
            int width = Math.round(_asset.size.width * zoomLevel);
            int height = Math.round(_asset.size.height * zoomLevel);
            srcRect = new Rect(0, 0, width, height);
            // Sub rect of whole PDF page is clipped to viewport.
            if (!viewportRect.isEmpty()) {
                // The viewport is already in scaled page coordinates here, so it is intersected
                // with no offset.
                if (!srcRect.intersect(viewportRect))
                    srcRect.setEmpty();
            }
            drawRect.set(srcRect);
        }

        // PdfPageBitmapRequest encapsulates all the params passed to the render call
        final PdfPageBitmapRequest pdfPageBitmapRequest = new PdfPageBitmapRequest();
        pdfPageBitmapRequest.filePath = pdfFilePath;
        pdfPageBitmapRequest.pageNum = pageIndex;
        pdfPageBitmapRequest.zoomLevel = zoomLevel;
        pdfPageBitmapRequest.anchorZoomLevel = anchorZoomLevel;
        pdfPageBitmapRequest.scalingBehavior = _scalingBehavior;
        pdfPageBitmapRequest.srcRect = srcRect;
        pdfPageBitmapRequest.drawRect = drawRect;
        pdfPageBitmapRequest.declaredSize = _contentDeclaredSize;
        pdfPageBitmapRequest.viewportRect = viewportRect;
        pdfPageBitmapRequest.windowSize = windowSize;
        pdfPageBitmapRequest.horizontalJustification = _horizontalJustification;
        pdfPageBitmapRequest.verticalJustification = _verticalJustification;
        pdfPageBitmapRequest.isOverlay = _isOverlay;

        PdfPageBitmapResponse response;
        // The backend is chosen per call from a static flag, and both methods share _pdfDoc.
        if (PdfUtils.enableMuPDF)
            response = getPageBitmapViaMuPDF(pdfPageBitmapRequest);
        else
            response = getPageBitmapViaTetra(pdfPageBitmapRequest);

        RefCountedPdfBitmap refPdfBitmap = null;
        if(null != response) {
            // Status codes: 0 ok, 5 timed out, 6 cancelled, 7 out of memory.
            if (response.status == 7) {
                // Out of memory is raised as an Error, not a checked exception, so callers must
                // not treat it as a normal failure.
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (response.status == 6
                    || response.status == 5) {
                // Timeouts and interruptions both reach the caller as CancellationException.
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (response.status != 0
                    || response.refPdfBitmap == null) {
                // Any other non-zero status, such as 1 from a page mismatch, or a success with no
                // bitmap, counts as a failure.
                throw new IllegalStateException("getPageBitmap failed");
            }

            if (response.refPdfBitmap != null) {
                // The bitmap is tagged with the exact geometry and zoom that produced it; the crop
                // box is null from the synchronous backend.
                response.refPdfBitmap.setViewport(viewportRect);
                response.refPdfBitmap.setSourceRect(pdfPageBitmapRequest.srcRect);
                response.refPdfBitmap.setDrawRect(pdfPageBitmapRequest.drawRect);
                response.refPdfBitmap.setScalingFactor(zoomLevel);
                response.refPdfBitmap.setCropBox(response.cropBox);
                refPdfBitmap = response.refPdfBitmap;
            }
        }

        // The log writes -1 for width and height when there is no bitmap.
        boolean isBitmapNull = refPdfBitmap == null || refPdfBitmap.getBitmap() == null;
        DpsLog.v(DpsLogCategory.PDF,
                "PdfAssetRenderer.render() WxH=%dx%d, _subPageRegion:%s, scaledSrcRect:%s, _windowSize:%s, _viewportRect:%s, scaledDrawRect:%s, _asset.uri:%s",
                isBitmapNull ? -1 : refPdfBitmap.getBitmap().getWidth(),
                isBitmapNull ? -1 : refPdfBitmap.getBitmap().getHeight(), _subPageRegion,
                srcRect, windowSize, viewportRect, drawRect, _asset.uri);
        return refPdfBitmap;
    }

    /**
     * Issues an asynchronous page request and blocks on a per-call lock until the sink reports a
     * status, the thread is interrupted, or 15 seconds pass; the status the sink ends with then
     * picks the response.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest request) {
        // Init
        if(_pdfDoc == null){
            // The document is reused across renders until unload() clears it, for example after a
            // timeout.
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);

            if (null == _pdfDoc) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }
        // A new lock and sink per call make _status start at -1 for every request.
        Object responseReadySignal = new Object();
        _sink = new PdfDocumentAdviseSink(responseReadySignal);

        // Attach sink for async callback.
        _pdfDoc.attachSink(_sink);

        // Open pdf file.
        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
            // If the file cannot be opened, the newly attached sink is left in place and the
            // exception stops the render.
            throw new IllegalStateException("Failed to open PDF file.");
        }

        // Request for rendering current page and wait for async response.
        long startTime = System.currentTimeMillis();

        // The request is issued outside the synchronized block, so the callback may already have
        // set _status before the loop begins.
        _pdfDoc.getPageBitmapAsync(request);

        synchronized (responseReadySignal) {
            while (_sink._status == -1) {
                try {
                    // wait can return early or without a notify, so the elapsed time is checked
                    // after each wake instead of trusting the timeout.
                    responseReadySignal.wait(15000L);
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                            request.filePath, request.pageNum, System.currentTimeMillis() - startTime);
                    // Catching the exception clears the thread's interrupt flag; the interrupt
                    // reaches the caller only as status 6, which render() turns into
                    // CancellationException.
                    _pdfDoc.cancelGetPageBitmap();
                    // request is cancelled.
                    _sink._status = 6;
                    break;
                }

                long timeInMsForRendering = System.currentTimeMillis() - startTime;
                // Time is counted from before the request, so the 15 000 ms limit covers all waits
                // together, not each wait alone.
                if (timeInMsForRendering >= 15000L) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            request.filePath, request.pageNum, timeInMsForRendering);
                    _sink._status = 5;
                }

                // On timeout or an out-of-memory status from the callback, the document is closed
                // and released so the next render opens a new one; success and other statuses
                // leave through the loop condition.
                if (_sink._status == 5
                        || _sink._status == 7) {
                    // Close and release the document; it is reopened on the next render.
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }

        // Detach sink.
        if (_pdfDoc != null)
            _pdfDoc.detachSink(_sink);

        final PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        response.status = _sink._status;
        if (response.status == 0) {
            // A bitmap for a different page than requested is discarded and reported as status 1.
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;
                // A success with a null bitmap leaves refPdfBitmap null, and render() then throws
                // IllegalStateException.
                if (_sink._bitmap != null) {
                    try {

                        // The sink's bitmap is copied into a reference-counted one; running out of
                        // memory during the copy is turned into status 7 instead of being thrown
                        // here.
                        response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        request.filePath, request.pageNum, System.currentTimeMillis() - startTime);
                response.status = 1;
            }
        }
        _sink = null;
        return response;
    }

    /**
     * Renders synchronously in the calling thread, treating a null bitmap as a cancellation
     * (status 6) and out of memory as status 7.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest request) {
        // Init.
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (null == _pdfDoc)
                throw new IllegalArgumentException("Failed to create PdfDocument.");
        }

        // Page links are fetched only while the asset has none, so later renders of the same asset
        // reuse them.
        if (_asset.hyperLinks == null)
            _asset.hyperLinks = _pdfDoc.getPageLinks(request.pageNum);

        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        RefCountedBitmap rcBitmap = null;
        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        try {
            rcBitmap = _pdfDoc.getPageBitmapSync(request);
            if (rcBitmap != null) {
                response.status = 0;
                // The finally block releases rcBitmap after toPdf, on success and failure alike.
                response.refPdfBitmap = rcBitmap.toPdf();
                response.cropBox = null;
            }else {
                response.refPdfBitmap = null;
                response.status = 6;
            }
        } catch (OutOfMemoryError e) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            response.refPdfBitmap = null;
            response.status = 7;
        } finally {
            if (null != rcBitmap)
                rcBitmap.release();
        }

        return response;
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        // Non viewport scalable full page renderers cap the anchor scaling factor and use it as the final one.
        if (!_isViewportScalable && _subPageRegion == null) {
            synchronized (this) {
                // Example: with a cap of 2.0 and an anchor of 3.0, both the anchor and the final
                // factor become 2.0, and the requested scalingFactor is ignored.
                _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
                _scalingFactor = _anchorScalingFactor;
            }
        } else {
            synchronized (this) {
                // Scalable and sub-page renderers keep both factors as given, with no cap.
                _anchorScalingFactor = anchorScalingFactor;
                _scalingFactor = scalingFactor;
            }
        }
    }

    @Override
    public void setViewport(Rect viewport) {
        if (!_isViewportScalable)
            throw new IllegalStateException(
                    "Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");

        // A null or empty viewport is ignored, so the previous viewport stays in effect.
        if (viewport == null || viewport.isEmpty()) {
            return;
        }
        synchronized (this) {
            _viewportRect.set(viewport);
        }
    }

    @Override
    public Rect getViewport() {
        // The internal rectangle itself is returned, so the caller sees later updates and must not
        // modify it.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension size) {
        // Written without the lock, and read by render() outside its locked copy.
        _contentDeclaredSize = size;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior behavior) {
        // Any call, even with null, switches this renderer to the overlay case permanently.
        _isOverlay = true;
        _scalingBehavior = behavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize) {
        synchronized (this) {
            // Locked because render() copies the window size inside its synchronized block.
            _windowSize = windowSize;
        }
    }

    @Override
    public void setHorizontalJustification(
            HorizontalJustification horizontalJustification) {
        _horizontalJustification = horizontalJustification;
    }

    @Override
    public void setVerticalJustification(
            VerticalJustification verticalJustification) {
        _verticalJustification = verticalJustification;
    }

    @Override
    public void unload() {
        // Detaches the current sink, which may be null, and releases the document; the next render
        // creates a new one.
        if (null != _pdfDoc) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * @return the sub-page region, or null if the whole page is rendered
     */
    public Rect getSubPageRegion() {
        return _subPageRegion;
    }
}
