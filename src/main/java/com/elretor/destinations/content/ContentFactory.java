/*
 * Builds the CrossfadeView shown for a collection tile, choosing its layers by the tile's content
 * type. Raster content gets an optional thumbnail layer from the tile's raster browse thumbnail
 * plus a foreground layer. PDF content gets a background, a foreground and a viewport layer, all
 * scaled by an adjuster derived from tile and article widths. Each layer's renderer comes from the
 * injected renderer factory, and the injected signal factory is handed to every view. Both fields
 * are filled by member injection after the no-arg constructor runs, so the public methods need
 * injection done first.
 */
package com.elretor.destinations.content;

import android.graphics.Rect;
import android.net.Uri;

import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.PdfAsset;
import com.elretor.destinations.articlemodel.RasterAsset;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Tile;
import com.elretor.destinations.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {

    /**
     * Supplies the renderer for every asset layer; null until members are injected.
     */
    @Inject RendererFactory _rendererFactory;
    @Inject SignalFactory _signalFactory;

    @Inject public ContentFactory() {

    }

    /**
     * Convenience form with null bounds, so a PDF tile takes its background layer from the browse
     * thumbnail rather than from a render of a PDF region.
     */
    public CrossfadeView contentForTile(CollectionContext context, Article article, Tile tile, float tileScale) {
        return contentForTile(context, article, tile, 0, null, tileScale);
    }

    public CrossfadeView contentForTile(CollectionContext collectionContext, Article article, Tile tile, int pageIndex, Rect bounds, float tileScale) {
        CrossfadeView view = null;

        // A null tile, or content that is neither raster nor PDF, leaves view null, and the caller
        // receives null.
        if (tile != null) {
            RasterAsset browseThumbnail = null;
            // A thumbnail that is not a raster asset is ignored, so the thumbnail layer is simply
            // left out.
            if (tile.browseThumbnail instanceof RasterAsset) {
                browseThumbnail = (RasterAsset)tile.browseThumbnail;
            }

            if (tile.content instanceof RasterAsset) {
                view = contentForRasterAsset(collectionContext, (RasterAsset)tile.content, browseThumbnail, tileScale);
            }
            else if (tile.content instanceof PdfAsset) {
                view = contentForPdfAsset(collectionContext, article, tile, browseThumbnail, bounds, tileScale);
            }
        }
        return view;
    }

    private CrossfadeView contentForRasterAsset(CollectionContext collectionContext, RasterAsset asset, RasterAsset thumbnailAsset, float tileScaleFactor) {
        AssetView thumbView = null;
        if (thumbnailAsset != null) {
            thumbView = new AssetView(collectionContext,
                    thumbnailAsset,
                    _rendererFactory.rendererForAsset(thumbnailAsset),
                    LoadPriority.ContentType.TILE_BACKGROUND,
                    tileScaleFactor,
                    1.0f, _signalFactory);
        }

        AssetView assetView = new AssetView(collectionContext,
                asset,
                _rendererFactory.rendererForAsset(asset),
                LoadPriority.ContentType.TILE_FOREGROUND,
                tileScaleFactor,
                1.0f, _signalFactory);

        // Layers are passed background first, then foreground; raster tiles have no viewport
        // layer, so null takes that slot.
        CrossfadeView crossfadeView = new CrossfadeView(collectionContext.getActivity(),
                LoadPriority.ContentType.TILE_BACKGROUND,
                thumbView, assetView, null, _signalFactory, -1);

        return crossfadeView;
    }

    private CrossfadeView contentForPdfAsset(CollectionContext collectionContext, Article article, Tile tile, RasterAsset thumbnailAsset, Rect bounds, float tileScaleFactor) {
        PdfAsset asset = (PdfAsset)tile.content;

        // Used only for the debug log line, so a missing thumbnail logs as null instead of being
        // dereferenced.
        Object thumbnailDesc = thumbnailAsset == null ? null : thumbnailAsset.uri;
        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Generating pdf tile view: %s -- %s -- %s", asset.uri, thumbnailDesc, bounds);

        AssetView thumbView = null;
        AssetView assetView = null;

        float scalingFactorAdjuster;
        Dimension dimens = article.getDimensions();

        // Worked example: a fit-to-screen tile whose bounds are 512 wide and whose dimensions are
        // 1024 wide gives 0.5. Otherwise an article 768 wide over the same tile gives 0.75. The
        // ratio is passed to every layer below as its scale adjuster.
        if (article.isFitToScreen()) {
            scalingFactorAdjuster = tile.bounds.width() / (float)tile.dimensions.width;

        } else {
            scalingFactorAdjuster = dimens.width / (float)tile.dimensions.width;
        }

        // A zero ratio comes from a zero numerator width and would reach every layer, so it falls
        // back to 1.0 and logs a warning.
        if (scalingFactorAdjuster == 0) {
            scalingFactorAdjuster = 1.0f;
            DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "Scaling factor adjuster was calculated to be 0 for %s", asset.uri);
        }

        // With explicit bounds, the background is a PDF render of that region at an eighth of the
        // adjuster, so 0.5 becomes 0.0625.
        if (bounds != null) {
            thumbView = new AssetView(collectionContext,
                    asset,
                    _rendererFactory.rendererForPdfAsset(asset, false, bounds),
                    LoadPriority.ContentType.TILE_BACKGROUND,
                    tileScaleFactor,
                    scalingFactorAdjuster / 8.0f, _signalFactory);
        } else {
            // Without bounds, the raster browse thumbnail, if there is one, becomes the background
            // at the full adjuster; otherwise there is no background layer.
            if (thumbnailAsset != null) {
                thumbView = new AssetView(collectionContext,
                        thumbnailAsset,
                        _rendererFactory.rendererForAsset(thumbnailAsset),
                        LoadPriority.ContentType.TILE_BACKGROUND,
                        tileScaleFactor,
                        scalingFactorAdjuster, _signalFactory);
            }
        }

        // Fit-to-screen articles use a plain AssetView. Other articles use PdfAssetView, which
        // needs the factory to return a PdfAssetRenderer, or the cast throws ClassCastException.
        if (article.isFitToScreen()) {
            assetView = new AssetView(collectionContext,
                    asset,
                    _rendererFactory.rendererForPdfAsset(asset, false, bounds),
                    LoadPriority.ContentType.TILE_FOREGROUND,
                    tileScaleFactor,
                    scalingFactorAdjuster, _signalFactory);
        } else {
            assetView = new PdfAssetView(collectionContext,
                    asset,
                    (PdfAssetRenderer)_rendererFactory.rendererForPdfAsset(asset, false, bounds),
                    LoadPriority.ContentType.TILE_FOREGROUND,
                    tileScaleFactor,
                    scalingFactorAdjuster, _signalFactory);
        }

        // Unlike the two layers above, the viewport layer requests the PDF renderer with the flag
        // set to true and loads at TILE_VIEWPORT priority.
        AssetView viewportView = new AssetView(collectionContext,
                asset,
                _rendererFactory.rendererForPdfAsset(asset, true, bounds),
                LoadPriority.ContentType.TILE_VIEWPORT,
                tileScaleFactor,
                scalingFactorAdjuster, _signalFactory);

        CrossfadeView crossfadeView = new CrossfadeView(collectionContext.getActivity(),
                LoadPriority.ContentType.TILE_BACKGROUND,
                thumbView, assetView, viewportView, _signalFactory, -1);

        return crossfadeView;
    }

    /**
     * HTML content skips the crossfade layering and returns its view directly, taking the named
     * anchor through getAndResetNamedAnchor. Requires a non-null dynamic content context and
     * dynamic content.
     */
    public HtmlAssetView getContentForHtmlUri(CollectionContext collectionContext, DynamicContentContext dynamicContentContext, Uri uri, boolean isMigratedHtml){
        DpsLog.v(DpsLogCategory.HTML, "getContentForHtmlUri");
        HtmlAssetView view = new HtmlAssetView(collectionContext,
                dynamicContentContext,
                uri,
                LoadPriority.ContentType.TILE_FOREGROUND,
                dynamicContentContext.getDynamicContent().getAndResetNamedAnchor(), _signalFactory, isMigratedHtml);
        return view;
    }
}
