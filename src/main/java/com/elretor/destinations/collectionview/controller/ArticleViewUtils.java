package com.elretor.destinations.collectionview.controller;

import android.graphics.Rect;
import android.net.Uri;

import com.elretor.destinations.articlemodel.HtmlAsset;
import com.elretor.destinations.articlemodel.LayoutType;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ArticleScrollPosition;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.Tile;
import com.elretor.destinations.model.enums.AccessState;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.vo.DynamicContentManifestDescriptor;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Held as a single instance. The injected fields are set after the no-argument constructor runs,
 * so they are still null inside it.
 */
@Singleton
public class ArticleViewUtils {
    /**
     * Result of getSideloadedDirectoryType. The kind depends on which manifest files appear at the
     * top level and one directory level below.
     */
    public static enum DirectoryType {
        ARTICLE_COLLECTION, // side-loaded Jupiter Article collection
        FOLIO_ARTICLE, // side-loaded Folio Article
        JUPITER_ARTICLE, // side-loaded Jupiter Article
        NONE // unsupported article directory
    }

    @Inject NetworkUtils _networkUtils;
    @Inject BackgroundExecutor _executor;

    @Inject
    public ArticleViewUtils() {
    }

    /**
     * True for either a Jupiter-style article or a single-tile legacy HTML article. Non-Article
     * elements are never HTML articles.
     */
    public boolean isHtmlArticle(final ContentElement<?> element) {
        return isJupiterHtmlArticle(element) || isLegacyHtmlArticle(element);
    }

    public boolean isJupiterHtmlArticle(final ContentElement<?> element) {
        boolean returnVal = false;
        if (element instanceof Article) {
            Article article = (Article)element;
            if (article.isServedFromPhoneGap()) {
                returnVal = true;
            } else {
                // Any HTML Index Dynamic Content counts as a Jupiter HTML article.
                DynamicContentManifestDescriptor manifest = article.getManifest();
                returnVal = (manifest != null) && manifest.isHtmlIndexType();
            }
        }
        return returnVal;
    }

    /**
     * Legacy form is an Article with exactly one tile whose content is an HtmlAsset. Zero or
     * several tiles give false.
     */
    public boolean isLegacyHtmlArticle(final ContentElement<?> element) {
        boolean returnVal = false;
        if (element instanceof Article) {
            Article article = (Article)element;
            List<Tile> tiles = article.getTiles();
            returnVal = (tiles.size() == 1) && (tiles.get(0).content instanceof HtmlAsset);
        }
        return returnVal;
    }

    /**
     * Sources are tried in this order: the PhoneGap content href, then a text/html manifest index
     * under the content root, then a lone HtmlAsset tile under the root. Returns null when none
     * applies.
     */
    public Uri getDynamicContentHtmlUri(final DynamicContent dynamicContent) {
        Uri returnVal = null;

        if ((dynamicContent instanceof Article) && ((Article)dynamicContent).isServedFromPhoneGap()) {
            returnVal = Uri.parse(dynamicContent.getContentHref());
        } else {
            DynamicContentManifestDescriptor manifest = dynamicContent.getManifest();
            if (manifest != null && "text/html".equals(manifest.indexType)) {
                File htmlFile = new File(dynamicContent.getRoot(), manifest.indexHRef);
                returnVal = Uri.fromFile(htmlFile);
            } else if (dynamicContent instanceof Article) {
                Article article = (Article)dynamicContent;
                List<Tile> tiles = article.getTiles();
                if ((tiles.size() == 1) && (tiles.get(0).content instanceof HtmlAsset)) {
                    File htmlFile = new File(dynamicContent.getRoot(), tiles.get(0).content.source);
                    returnVal = Uri.fromFile(htmlFile);
                }
            }
        }
        return returnVal;
    }

    /**
     * Only the directory and its immediate subdirectories are scanned, and file names match
     * case-insensitively. If listFiles returns null for the path, the result is NONE.
     */
    public DirectoryType getSideloadedDirectoryType(File directory) {
        boolean hasJupiterArticleManifest = false;
        boolean hasFolioArticleManifest = false;
        boolean hasFolioManifestInSubdir = false;
        boolean hasJupiterManifestInSubdir = false;

        File[] directoryContents = directory.listFiles();
        if (directoryContents != null) {
            for (File file : directoryContents) {
                if (file != null) {
                    // This is tested before isDirectory, so an entry named manifest.xml counts
                    // even if it is a folder.
                    if ("manifest.xml".compareToIgnoreCase(file.getName()) == 0) {
                        hasJupiterArticleManifest = true;
                    } else if ("Folio.xml".compareToIgnoreCase(file.getName()) == 0) {
                        hasFolioArticleManifest = true;
                    } else if (file.isDirectory()) {
                        File[] subDirectoryContents = file.listFiles();
                        if (subDirectoryContents != null) {
                            for (File subDirFile : subDirectoryContents) {
                                if (subDirFile == null) continue;
                                // Both flags only ever turn true, so matches in later
                                // subdirectories add nothing.
                                if (!hasFolioManifestInSubdir && "Folio.xml".compareToIgnoreCase(subDirFile.getName()) == 0) {
                                    hasFolioManifestInSubdir = true;
                                } else if (!hasJupiterManifestInSubdir && "manifest.xml".compareToIgnoreCase(subDirFile.getName()) == 0) {
                                    hasJupiterManifestInSubdir = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // A top-level manifest.xml wins outright. A top-level Folio.xml is a single Folio article
        // only when no subdirectory also holds one. A subdirectory manifest.xml, or Folio.xml at
        // both levels, makes a collection.
        return hasJupiterArticleManifest ? DirectoryType.JUPITER_ARTICLE :
                (hasFolioArticleManifest && !hasFolioManifestInSubdir) ? DirectoryType.FOLIO_ARTICLE :
                        ((hasJupiterManifestInSubdir || (hasFolioArticleManifest && hasFolioManifestInSubdir)) ? DirectoryType.ARTICLE_COLLECTION : DirectoryType.NONE);
    }

    /**
     * Returns true if a content element needs to be updated/refreshed.
     *
     * @param article local Article
     * @param collection local parent Collection of {@code article}
     * @return true if the content needs to be updated/refreshed
     */
    public boolean needsUpdateOperation(final Article article, final Collection collection) {
        // Order matters because needsSynchronousEntitlementRefresh may queue a background refresh.
        // It runs only when needsRefresh is false, and needsEntitlementRefresh runs only when a
        // synchronous refresh is required.
        return needsRefresh(article) || (needsSynchronousEntitlementRefresh(collection, article) && needsEntitlementRefresh(article));
    }

    /**
     * Checks if a content element needs to be updated.
     *
     * @param contentElement the element to check
     * @return true if the element needs to be refreshed with server data (still a shell : not content)
     */
    public boolean needsRefresh(final ContentElement contentElement) {
        // Sideloaded elements are excluded even while still a shell.
        return (contentElement.isShell() && !contentElement.isSideloaded());
    }

    /**
     * Checks if the content element needs to be refreshed from the server.
     *
     * @param contentElement the element to check
     * @return true if the content element needs to be refreshed from the server, false otherwise
     */
    public boolean needsEntitlementRefresh(final ContentElement contentElement) {
        boolean retValue = true;
        if (contentElement instanceof Collection) {
            retValue = !contentElement.isEntitled(!_networkUtils.isOnline());
        } else if (contentElement instanceof Article) {
            Article article = (Article)contentElement;
            // Sideloaded and FREE articles never need an entitlement refresh, whatever isEntitled
            // would say.
            retValue = !(contentElement.isSideloaded() || article.getAccessState() == AccessState.FREE || contentElement.isEntitled(!_networkUtils.isOnline()));
        } else {
            // Only Collections and Articles are accepted. Any other type, and null, throws.
            throw new IllegalArgumentException("Unexpected ContentElement " + contentElement);
        }
        return retValue;
    }

    /**
     * This has a side effect. For a FREE article in a collection without entitlements, it queues a
     * collection refresh and returns false. It returns true only for a non-FREE article in such a
     * collection.
     */
    public boolean needsSynchronousEntitlementRefresh(final Collection collection, final Article article) {
        boolean needsSyncRefresh = false;
        if (!collection.hasEntitlement()) {
            if (article.getAccessState() == AccessState.FREE) {
                // Collection does not have entitlements, but the Article is FREE,
                // so the Collection entitlements are updated asynchronously
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s", collection.getId());
                // Queued on the background executor so the caller does not wait. Every such call
                // queues another refresh.
                _executor.execute(new Runnable() {
                    @Override public void run() {
                        collection.refreshEntitlements();
                    }
                });
            } else {
                // Collection does not have entitlements.  It will need to be synchronously refreshed
                needsSyncRefresh = true;
            }
        }

        return needsSyncRefresh;
    }

    /**
     * Returns the pixel scroll offset for the saved position. Gives 0 when either argument is
     * null, there is no saved position, or the article has no tiles. The saved position must be an
     * ArticleScrollPosition, or the cast throws.
     */
    public int calculateArticleOffset(final CollectionElement collectionElement, final Article article, final int pageGap) {
        int finalOffset = 0;
        if ((collectionElement != null) && (article != null)) {
            ArticleScrollPosition offset = (ArticleScrollPosition)collectionElement.getScrollPosition();
            List<Tile> tiles = article.getTiles();
            if ((offset != null) && !tiles.isEmpty()) {
                // Horizontal layouts use tile widths and left edges; every other layout uses
                // heights and top edges.
                boolean isHorizontal = article.getLayoutPolicy() == LayoutType.HORIZONTAL;

                // recalculate the offset as a pixel offset
                if (offset.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
                    // Find the content index and the offset fraction within that content
                    int contentIndex = 0;
                    // When isPercentage() holds, this is a 0-100 percentage of the whole article;
                    // otherwise it is a fraction within the focused tile.
                    double offsetPercentage = offset.getFractionOffset();
                    boolean usePercentages = offset.isPercentage();

                    if (usePercentages) {
                        // start by finding the real total dimension
                        int totalDimension = 0;
                        for (Tile tile : tiles) {
                            totalDimension += isHorizontal ? tile.bounds.width() : tile.bounds.height();
                        }
                        // Update the total dimension according to the raw offset value
                        double adjustedOffset = offsetPercentage / 100.0 * totalDimension;

                        // Then Look for the index where the offset is to be applied
                        int contentDimension = 0;
                        // Example: tiles of 100, 200 and 300 at 40% give 240. That becomes 140
                        // after the first tile and -60 inside the second, so index 1 with fraction
                        // (-60 + 200) / 200 = 0.7.
                        for (Tile tile : tiles) {
                            contentDimension = isHorizontal ? tile.bounds.width() : tile.bounds.height();
                            adjustedOffset -= contentDimension;
                            // Landing exactly on a tile's end stays in that tile with fraction 1.0
                            // rather than moving to the start of the next.
                            if (adjustedOffset <= 0) {
                                offsetPercentage = (adjustedOffset + contentDimension) / contentDimension;
                                break;
                            }
                            // Past 100% the loop runs out, leaving contentIndex equal to
                            // tiles.size(), which is then clamped to the last tile.
                            ++contentIndex;
                        }
                    } else {
                        contentIndex = offset.getFocusIndex();
                    }

                    // -> index can be -1 if the index is to be calculated at the end of the article
                    if ((contentIndex == -1) || (contentIndex >= tiles.size())) {
                        contentIndex = tiles.size() - 1;
                        offsetPercentage = 0;
                    } else if (contentIndex < 0) {
                        contentIndex = 0;
                        offsetPercentage = 0;
                    }

                    Tile destTile = tiles.get(contentIndex);

                    if (isHorizontal) {
                        // In the example above this gives left + round(200 * 0.7) = left + 140.
                        finalOffset = destTile.bounds.left + (int)Math.round(destTile.bounds.width() * offsetPercentage);
                    } else {
                        // the page gap is added to the calculated offset rather than to the tile bounds
                        finalOffset = destTile.bounds.top + (int)Math.round(destTile.bounds.height() * offsetPercentage) + (contentIndex * pageGap);
                    }
                } else {
                    // Any other option uses the stored pixel offset unchanged.
                    finalOffset = offset.getPixelOffset();
                }
            }
        }
        return finalOffset;
    }
}
