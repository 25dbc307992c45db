package com.elretor.destinations.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.PdfAsset;
import com.elretor.destinations.articlemodel.RasterAsset;
import com.elretor.destinations.image.BitmapFactory;
import com.elretor.destinations.pdf.PdfLibrary;
import com.elretor.destinations.pdf.PdfManager;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.PrioritizedTaskScheduler;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The class creates instances of the renderers used to obtain bitmaps for the assets.
 */
@Singleton
public class RendererFactory {

    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _rasterScheduler;
    /**
     * Both schedulers share this one executor.
     */
    private final BackgroundExecutor _executor;

    /**
     * Injected only after the constructor returns, so the constructor must not use these fields.
     */
    @Inject
    PdfManager _pdfManager;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FileUtils _fileUtils;

    /**
     * Construct the factory.
     *
     * @param executor the executor to use to run renderer tasks.
     */
    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
        // All PDF renderers share one scheduler, and all raster renderers share another. The
        // factory is a singleton, so both queues are app-wide and PDF tasks never queue behind
        // raster tasks.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
    }

    /**
     * Create a renderer to obtain a bitmap for the given asset
     *
     * @param asset the asset that is to be rendered when render() is called on the renderer
     * @throws IllegalArgumentException if there is no known renderer for the type of asset
     */
    public AbstractRenderer rendererForAsset(Asset asset) {
        if (asset instanceof PdfAsset) {
            // A generic PDF asset is rendered whole: it is not scalable and has no page region.
            PdfAssetRenderer pdfAssetRenderer = new PdfAssetRenderer((PdfAsset)asset, _pdfScheduler, _pdfManager,
                        false, null, _threadUtils, _bitmapFactory, _fileUtils);
            pdfAssetRenderer.setContentDeclaredSize(asset.size);
            return pdfAssetRenderer;
        } else if (asset instanceof RasterAsset) {
            return new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
        }
        // A null asset also ends here, throwing NullPointerException from asset.getClass() rather
        // than IllegalArgumentException.
        throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
    }

    /**
     * Create a PdfAssetRenderer to obtain a bitmap for the given page.
     *
     * @param pdfAsset contains the pdf we want to render a page from
     * @param scalable whether or not the renderer can be used to render lower resolution images
     * which take up a subpage region of the original asset
     * @param pageRegion the region of the page to render or null if the entire page should be rendered
     */
    public AbstractRenderer rendererForPdfAsset(PdfAsset pdfAsset, boolean scalable, Rect pageRegion) {
        PdfAssetRenderer renderer = new PdfAssetRenderer(pdfAsset, _pdfScheduler, _pdfManager,
                    scalable, pageRegion, _threadUtils, _bitmapFactory, _fileUtils);
        // Declared size is set before the renderer is returned, so callers never see a renderer
        // without it.
        renderer.setContentDeclaredSize(pdfAsset.size);
        return renderer;
    }

    /**
     * Log resource information about the currently open pdf file
     */
    public void logResourceInformation() {
        PdfLibrary pdfLibrary = _pdfManager.getPdfLibrary();
        pdfLibrary.logResourceInformation();
    }
}
