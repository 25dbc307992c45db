/*
 * Produces bitmaps for raster image assets by decoding the file at the asset URI's path with the
 * injected BitmapFactory. The given scheduler is handed to AbstractRenderer, which runs this
 * renderer's work.
 */
package com.elretor.destinations.content;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.elretor.destinations.articlemodel.RasterAsset;
import com.elretor.destinations.image.BitmapFactory;
import com.elretor.destinations.image.RefCountedBitmap;
import com.elretor.destinations.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Renderer for simple raster image assets like PNG and JPEG
 */
public class RasterAssetRenderer extends AbstractRenderer {

    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority,
                ListenableFutureTask<?>> backgroundScheduler, BitmapFactory bitmapFactory) {
        super(backgroundScheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    /**
     * @return a bitmap for the content pointed to by the RasterAsset
     */
    @Override
    public RefCountedBitmap render() {
        // Only the URI's path is used, so its scheme and authority are ignored, and the URI has to
        // point to a local file.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        // Includes the asset URI so log lines can tell renderers apart.
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

}
