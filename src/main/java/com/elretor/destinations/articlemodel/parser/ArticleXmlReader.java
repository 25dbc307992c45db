package com.elretor.destinations.articlemodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.HtmlAsset;
import com.elretor.destinations.articlemodel.LayoutType;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.PdfAsset;
import com.elretor.destinations.articlemodel.RasterAsset;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Tile;
import com.elretor.destinations.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a downloaded article: its article XML (the pages, see ArticleXmlSaxParser) and its
 * optional overlays XML (see OverlaysXmlSaxParser), and turns them into the tiles and overlays of
 * an ArticleDescriptor. Tiles are laid out one after the other, down the article for a vertical
 * layout and across it for a horizontal one, in article coordinates; each overlay is attached to
 * the tiles its bounds touch. Stateless, so one instance can be shared through injection.
 */
@Singleton
public class ArticleXmlReader {

    private static final Pattern PDF_PAGE_INDEX = Pattern.compile("#([0-9]+)$");

    @Inject
    public ArticleXmlReader() {
    }

    /**
     * @param article              the article the files belong to
     * @param inArticleXml         the article XML
     * @param inOverlaysXml        the overlays XML, or null when the article has none
     * @param root                 the directory the article was downloaded to
     * @param failOnUnknownOverlay whether an overlay of a type this reader does not handle fails
     *                             the read; otherwise such an overlay is left out
     * @throws ArticleReaderException when either file cannot be read or is not valid
     */
    public ArticleDescriptor readArticleXml(Article article, InputStream inArticleXml, InputStream inOverlaysXml,
                                            File root, boolean failOnUnknownOverlay) throws ArticleReaderException {
        try {
            Uri rootUri = Uri.fromFile(root);
            ArticleDescriptor articleDescriptor =
                    ArticleXmlSaxParser.parseArticleXmlToInternalModel(inArticleXml, rootUri, new ArticleDescriptor());

            articleDescriptor.tiles = createTiles(articleDescriptor);

            if (inOverlaysXml != null) {
                List<Overlay> overlays = OverlaysXmlSaxParser.parseOverlays(inOverlaysXml, rootUri,
                        article != null && article.isTrusted(), failOnUnknownOverlay);
                attachOverlaysToTiles(overlays, articleDescriptor.tiles);
                articleDescriptor.overlays = overlays;
            } else {
                articleDescriptor.overlays = new ArrayList<>();
            }

            return articleDescriptor;
        } catch (ArticleReaderException e) {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read article!");
            throw e;
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read article");
            throw new ArticleReaderException(e);
        } finally {
            AbstractXmlSaxParser.close(inArticleXml);
            AbstractXmlSaxParser.close(inOverlaysXml);
        }
    }

    /**
     * One tile per page. A page keeps its aspect ratio and is scaled to the article width
     * (vertical) or height (horizontal); without article dimensions the rendition size is used.
     */
    static List<Tile> createTiles(ArticleDescriptor articleDescriptor) throws ArticleReaderException {
        List<Tile> tiles = new ArrayList<>();
        if (articleDescriptor.assets == null) {
            return tiles;
        }

        boolean isHorizontal = articleDescriptor.layoutPolicy == LayoutType.HORIZONTAL;
        Dimension articleSize = articleDescriptor.dimensions;
        int offset = 0;

        for (int index = 0; index < articleDescriptor.assets.size(); index++) {
            ContentStackAsset page = articleDescriptor.assets.get(index);
            Dimension pageSize = page.content.size;

            int width = pageSize.width;
            int height = pageSize.height;
            if (articleSize != null && articleSize.width > 0 && articleSize.height > 0) {
                if (isHorizontal) {
                    width = pageSize.height > 0 ? Math.round((float) pageSize.width * articleSize.height / pageSize.height) : articleSize.width;
                    height = articleSize.height;
                } else {
                    height = pageSize.width > 0 ? Math.round((float) pageSize.height * articleSize.width / pageSize.width) : articleSize.height;
                    width = articleSize.width;
                }
            }
            if (width <= 0 || height <= 0) {
                throw new ArticleReaderException("Page " + index + " has no size");
            }

            Rect bounds = isHorizontal
                    ? new Rect(offset, 0, offset + width, height)
                    : new Rect(0, offset, width, offset + height);
            offset += isHorizontal ? width : height;

            tiles.add(new Tile(index,
                    createAsset(page.content),
                    new Dimension(width, height),
                    bounds,
                    page.thumbnail != null ? createAsset(page.thumbnail) : null,
                    page.scrubber != null ? createAsset(page.scrubber) : null));
        }
        return tiles;
    }

    static Asset createAsset(AssetRendition rendition) {
        switch (rendition.type) {
            case PDF:
                // "doc.pdf#3" is the third page of doc.pdf; pages count from 1
                Matcher matcher = PDF_PAGE_INDEX.matcher(rendition.source);
                int pageIndex = matcher.find() ? Integer.parseInt(matcher.group(1)) : 1;
                return new PdfAsset(rendition.uri, rendition.source, pageIndex, rendition.size);
            case HTML:
                return new HtmlAsset(rendition.uri, rendition.source, rendition.size);
            case RASTER:
            default:
                return new RasterAsset(rendition.uri, rendition.source, rendition.size);
        }
    }

    /**
     * Adds each overlay to the tiles its bounds intersect, and those tiles to the overlay.
     */
    static void attachOverlaysToTiles(List<Overlay> overlays, List<Tile> tiles) {
        for (Overlay overlay : overlays) {
            if (overlay.bounds == null) {
                continue;
            }
            for (Tile tile : tiles) {
                if (Rect.intersects(tile.bounds, overlay.bounds)) {
                    tile.overlays.add(overlay);
                    overlay.tiles.add(tile);
                }
            }
        }
    }
}
