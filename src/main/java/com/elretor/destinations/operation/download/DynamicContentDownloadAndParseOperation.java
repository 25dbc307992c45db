/*
 * Downloads every resource listed in a dynamic content item's manifest and parses its article and
 * overlays XML into an ArticleDescriptor. startDownloads starts the two XML files first and then
 * the remaining resources in priority order. Parsing runs on the background executor once each
 * tracked XML download has succeeded; it is triggered either from startDownloads or from
 * onDownloadTaskSuccess. A CountDownLatch, checked and created under a lock on this object,
 * ensures at most one parse is scheduled. doWork waits on that latch after the base class's work
 * and then records the parsed descriptor or the parse failure; success and failure hooks mark the
 * content as downloaded or send a log event.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.AudioOverlay;
import com.elretor.destinations.articlemodel.ButtonOverlay;
import com.elretor.destinations.articlemodel.HyperlinkOverlay;
import com.elretor.destinations.articlemodel.ImageOverlay;
import com.elretor.destinations.articlemodel.ImagePanOverlay;
import com.elretor.destinations.articlemodel.ImageSequenceOverlay;
import com.elretor.destinations.articlemodel.MultiStateOverlay;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.ScrollableFrameOverlay;
import com.elretor.destinations.articlemodel.VideoOverlay;
import com.elretor.destinations.articlemodel.parser.ArticleReaderException;
import com.elretor.destinations.articlemodel.parser.ArticleXmlReader;
import com.elretor.destinations.articlemodel.parser.FolioXmlReader;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.collectionview.controller.ArticleViewUtils;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.downloadmanager.DpsDownloadManager;
import com.elretor.destinations.downloadmanager.DpsDownloadTask;
import com.elretor.destinations.downloadmanager.DpsDownloadTaskStatus;
import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.Tile;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.model.vo.DynamicContentManifestDescriptor;
import com.elretor.destinations.model.vo.Resource;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.UriUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class DynamicContentDownloadAndParseOperation extends AbstractDynamicContentDownloadOperation {
    //region Fields
    @Inject BackgroundExecutor _executor;
    @Inject LoggingService _loggingService;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ArticleXmlReader _articleXmlReader;
    private final FolioXmlReader _folioXmlReader;
    /**
     * Computed once from the content. When true, the XML files get no dedicated download tasks and
     * are downloaded with the rest in priority order.
     */
    private final boolean _isJupiterHtmlArticle;

    /**
     * Working copy of the manifest resources, keyed by href. After a Jupiter parse, every source
     * referenced by tiles or overlays is removed, and what remains becomes
     * manifest.sharedResources.
     */
    private final HashMap<String, Resource> _resources = new HashMap<>();

    /**
     * These stay null when the manifest lacks the file or the content is a Jupiter HTML article.
     * parseArticleAndOverlaysXmlIfNecessary treats a null task as ready.
     */
    private DpsDownloadTask _articleXmlDownloadTask = null;
    private DpsDownloadTask _overlaysXmlDownloadTask = null;

    /**
     * Volatile because it is set on the thread that schedules the parse and read in doWork. A null
     * latch means no parse was ever scheduled, and doWork then skips all parse handling.
     */
    private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
    /**
     * Written by the parse runnable on an executor thread and read by doWork only after the latch
     * has been released.
     */
    private volatile Exception _articleAndOverlaysXmlParseException = null;
    /**
     * Set only by the two parse methods. It stays null for HTML index manifests, or when the
     * content was already parsed by the time the runnable ran.
     */
    private volatile ArticleDescriptor _parsedDescriptor = null;
    /**
     * The latch is counted down in finally so that doWork's await returns even when parsing
     * throws. The exception is stored rather than rethrown, because it would otherwise be lost on
     * the executor thread.
     */
    private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                parseArticleAndOverlaysXml();
            } catch (Exception e) {
                _articleAndOverlaysXmlParseException = e;
            } finally {
                _articleAndOverlaysXmlParseLatch.countDown();
            }
        }
    };

    //endregion

    //region Constructors
    public DynamicContentDownloadAndParseOperation(DynamicContent dynamicContent,
                                                   Collection parentCollection,
                                                   FileListDownloadOperation.DownloadTaskProgressListener listener,
                                                   DpsDownloadManager downloadManager,
                                                   ThreadUtils threadUtils,
                                                   SettingsService settingsService,
                                                   FileUtils fileUtils,
                                                   StreamFactory streamFactory,
                                                   ArticleXmlReader articleXmlReader,
                                                   FolioXmlReader folioXmlReader,
                                                   ArticleViewUtils articleViewUtils) throws IOException {
        super(dynamicContent,
                parentCollection,
                listener,
                downloadManager,
                threadUtils,
                null,
                settingsService,
                true);

        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _articleXmlReader = articleXmlReader;
        _folioXmlReader = folioXmlReader;
        // This reads _dynamicContent, which exists only after the super call has run.
        _isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_dynamicContent);
    }

    //endregion

    //region Overrides
    @Override
    protected void startDownloads() throws IOException {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Initializing full download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);

        // When the pre-downloaded assets are already on disk, nothing is downloaded. Both task
        // fields are still null, so the parse is scheduled at once unless the content is already
        // parsed.
        if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS)) {
            parseArticleAndOverlaysXmlIfNecessary();
        } else {
            // The started report is sent only for a fresh download, not when assets are already
            // present.
            if (_loggingService != null && _dynamicContentId != null) {
                new UriUtils().finishStartedReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
            }

            DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
            java.util.Collection<Resource> resources = manifest.resources.values();

            if (resources != null) {
                // The queue yields resources in their natural order, so Resource's compareTo
                // decides the download order of everything except the two XML files.
                PriorityQueue<Resource> prioritizedResources = new PriorityQueue<>(resources);

                if (!_isJupiterHtmlArticle) {
                    // The overlays XML is taken out of the queue and started ahead of all other
                    // assets, so that parsing can begin without waiting behind them. Its task is
                    // kept so that onDownloadTaskSuccess can recognise it.
                    Resource overlaysXmlResource = manifest.resources.get(manifest.overlaysHRef);

                    if (overlaysXmlResource != null) {
                        prioritizedResources.remove(overlaysXmlResource);
                        _overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true, false);
                    }

                    // The same applies to the article XML. It is looked up by indexHRef, which is
                    // the key the parser later uses to build the file path.
                    Resource articleXmlResource = manifest.resources.get(manifest.indexHRef);

                    if (articleXmlResource != null) {
                        prioritizedResources.remove(articleXmlResource);
                        _articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true, false);
                    }
                }

                // This call runs only after both task fields are assigned. If neither XML task
                // exists, the parse is scheduled right away. If both tasks already succeeded
                // before this point, this call catches that; otherwise the later success callback
                // does.
                parseArticleAndOverlaysXmlIfNecessary();

                // The remaining resources are started one at a time in priority order until the
                // queue is empty.
                for (Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll()) {
                    prepareAndStartDownload(resource, true, false);
                }
            }
        }
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);

        // Parse results are examined only after the base class's work returns, and only when the
        // state is ACTIVE or COMPLETED.
        super.doWork();

        switch (getState()) {
            case ACTIVE:
            case COMPLETED:
                // A null latch means the parse was never scheduled, for example because the
                // content was already parsed or an XML download never succeeded.
                if (_articleAndOverlaysXmlParseLatch != null) {
                    // Wait for the asynchronous parse to finish
                    _articleAndOverlaysXmlParseLatch.await();

                    // A stored parse exception turns the whole operation into FAILED, carrying
                    // that exception as the cause.
                    if (_articleAndOverlaysXmlParseException != null) {
                        setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
                    } else if (!_dynamicContent.isParsed()) {
                        // A descriptor is applied when one was produced. Without one, as for an
                        // HTML index Article, only the article-and-overlays-parsed flag is set.
                        if (_parsedDescriptor != null) {
                            _dynamicContent.updateWith(_key, this, _parsedDescriptor, false);
                        } else if (_dynamicContent instanceof Article) {
                            ((Article)_dynamicContent).setArticleAndOverlaysXmlParsed(_key, this, true);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);

        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);

        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);

        return super.resume();
    }

    @Override
    protected void onOperationSuccess() throws Throwable {
        // On the first success both parts are marked downloaded and persisted, and the success
        // report is sent.
        if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML)) {
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
            _dynamicContent.persist();
            if (_loggingService != null && _dynamicContentId != null) {
                new UriUtils().finishSuccessReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
            }
        }

        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
    }

    @Override
    protected void onOperationFailure() {
        // The message is built once and used both for the local warning and for the event sent
        // through the logging service.
        String errorMessage = "Failed download and parse for "+_dynamicContentClass+": "+_dynamicContentId;

        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);

        // The client event is chosen by content type; any type other than Article or DynamicBanner
        // is only logged locally as an error.
        if (_dynamicContent instanceof Article) {
            _loggingService.createLogBuilder()
                    .setEntityId(_dynamicContentId)
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setMessage(errorMessage)
                    .send();
        } else if (_dynamicContent instanceof DynamicBanner) {
            _loggingService.createLogBuilder()
                    .setEntityId(_dynamicContentId)
                    .setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
                    .setMessage(errorMessage)
                    .send();
        } else {
            DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
        }
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContentId;
    }
    //endregion

    //region Private methods
    private void parseArticleAndOverlaysXmlIfNecessary() {
        // This cheap unsynchronized check avoids taking the lock once the content is parsed; the
        // lock guards only the scheduling decision.
        if (!_dynamicContent.isParsed()) {
            //Locking here on instance scope prevents starting an additional parse op
            //noinspection SynchronizationOnThis
            synchronized (this) {
                // Example: the overlays XML finishes first while the article task is still
                // running, so this call does nothing. When the article XML then succeeds, both
                // statuses are SUCCEEDED, the latch is still null, and the parse is scheduled
                // exactly once.
                if (_articleAndOverlaysXmlParseLatch == null &&
                        (_articleXmlDownloadTask == null || _articleXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED) &&
                        (_overlaysXmlDownloadTask == null || _overlaysXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)) {

                    // The latch is created before execute, so the runnable's countDown and
                    // doWork's await always see a non-null latch.
                    _articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
                    _executor.execute(_articleAndOverlaysXmlParseRunnable);
                }
            }
        }
    }

    /**
     * Runs on an executor thread through _articleAndOverlaysXmlParseRunnable; any exception it
     * throws is captured there for doWork.
     */
    private void parseArticleAndOverlaysXml() throws Exception {
        DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

        // DynamicContent could have been parsed in another thread
        if (!_dynamicContent.isParsed()) {
            // The legacy folio check takes precedence over the manifest type. HTML index manifests
            // are skipped and leave _parsedDescriptor null.
            if (_dynamicContent instanceof Article && ((Article) _dynamicContent).isLegacyFolioFormat()) {
                parseLegacyFolioFormat();
            } else if (manifest != null && manifest.isHtmlIndexType()) {
                // no parsing for HTML articles
            } else {
                try {
                    parseJupiterArticleFormat();
                } catch (Exception e) {
                    if (_dynamicContent instanceof Article) {
                        _loggingService.createLogBuilder()
                                .setEntityId(_dynamicContentId)
                                .setClientEvent(LoggingService.ClientEvent.ArticleParseError)
                                .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                                .setMessage("Error parsing Article or Overlay xml file")
                                .send();
                    } else if (_dynamicContent instanceof DynamicBanner) {
                        _loggingService.createLogBuilder()
                                .setEntityId(_dynamicContentId)
                                .setClientEvent(LoggingService.ClientEvent.DynamicBannerParseError)
                                .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                                .setMessage("Error parsing DynamicBanner or Overlay xml file")
                                .send();
                    } else {
                        DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
                    }
                    throw e;
                }
            }
        }
    }

    @Override
    protected void onDownloadTaskSuccess(DpsDownloadTask task) {
        if (task == _articleXmlDownloadTask || task == _overlaysXmlDownloadTask) {
            parseArticleAndOverlaysXmlIfNecessary();
        }
    }

    private void parseJupiterArticleFormat() throws Exception {
        InputStream isArticleXml = null;
        InputStream isOverlayXml = null;

        File root = _dynamicContent.getRoot();
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _dynamicContentId, root);
        DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

        // The file paths are the content root joined with the manifest hrefs, the same hrefs that
        // key manifest.resources.
        File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
        isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

        // Without an overlaysHRef no overlay stream is opened, and the reader receives null for
        // it.
        File overlaysXmlFile = (manifest.overlaysHRef == null) ? null : _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef);
        if (overlaysXmlFile != null) {
            isOverlayXml = _streamFactory.createFileInputStream(overlaysXmlFile);
        }
        ArticleDescriptor articleDescriptor = _articleXmlReader.readArticleXml((Article) _dynamicContent, isArticleXml, isOverlayXml, root, false);
        // Example: the resources are index.xml, overlays.xml, a.jpg and b.jpg, and one tile's
        // thumbnail source is a.jpg. After removal, sharedResources holds index.xml, overlays.xml
        // and b.jpg. A source removes an entry only if it matches a key exactly.
        _resources.putAll(manifest.resources);
        removeManifestAssetsFromResourceSet(articleDescriptor);

        manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);
        // The descriptor is marked parsed before it is published through the volatile field;
        // doWork then passes it to updateWith.
        articleDescriptor.isParsed = true;
        _parsedDescriptor = articleDescriptor;

        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _dynamicContentId, root);
    }

    private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException {
        InputStream isArticleXml;
        File root = _dynamicContent.getRoot();
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning legacy format article parse for article %s at path %s", _dynamicContentId, root);

        // The legacy format always reads a fixed Folio.xml under the root and leaves the
        // manifest's sharedResources untouched.
        String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
        File articleXmlFile = _fileUtils.createFile(articleFilePath);
        isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

        ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);

        parsedArticleDesc.isParsed = true;
        _parsedDescriptor = parsedArticleDesc;

        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed legacy format article parse for article %s at path %s", _dynamicContentId, root);
    }

    private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc) {
        // Each tile contributes its browse thumbnail and its content asset. Either may be null,
        // which removeAssetFromResourceSet ignores.
        if (parsedArticleDesc.tiles != null) {
            for (Tile tile : parsedArticleDesc.tiles) {
                removeAssetFromResourceSet(tile.browseThumbnail);
                removeAssetFromResourceSet(tile.content);
            }
        }

        if (parsedArticleDesc.overlays != null) {
            for (Overlay overlay : parsedArticleDesc.overlays) {
                removeOverlaySourcesFromResourceSet(overlay);
            }
        }
    }

    /**
     * Multi-state and scrollable-frame overlays recurse into their children, so nested overlays at
     * any depth are covered. Overlay types not listed here remove nothing.
     */
    private void removeOverlaySourcesFromResourceSet(Overlay overlay) {
        if (overlay instanceof ImageOverlay) {
            removeAssetFromResourceSet(((ImageOverlay) overlay).thumbnail);
            removeAssetFromResourceSet(((ImageOverlay) overlay).asset);
        } else if (overlay instanceof HyperlinkOverlay) {
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).downStateAssetSource);
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).upStateAssetSource);
        } else if (overlay instanceof MultiStateOverlay) {
            for (MultiStateOverlay.State state : ((MultiStateOverlay) overlay).states.values()) {
                for (Overlay msoChild : state.children) {
                    removeOverlaySourcesFromResourceSet(msoChild);
                }
            }
        } else if (overlay instanceof ButtonOverlay) {
            removeAssetFromResourceSet(((ButtonOverlay) overlay).downAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).normalAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).selectedAsset);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            for (Overlay scrollChild : ((ScrollableFrameOverlay) overlay).children) {
                removeOverlaySourcesFromResourceSet(scrollChild);
            }
        } else if (overlay instanceof VideoOverlay) {
            removeSourceFromResourceSet(((VideoOverlay) overlay).source);
        } else if (overlay instanceof ImageSequenceOverlay) {
            removeAssetListFromResourceSet(((ImageSequenceOverlay) overlay).assets);
        } else if (overlay instanceof ImagePanOverlay) {
            removeAssetFromResourceSet(((ImagePanOverlay) overlay).asset);
        } else if (overlay instanceof AudioOverlay) {
            AudioOverlay audioOverlay = ((AudioOverlay) overlay);

            removeSourceFromResourceSet(audioOverlay.source);
            removeAssetListFromResourceSet(audioOverlay.pauseAssets);
            removeAssetListFromResourceSet(audioOverlay.playAssets);
        }
    }

    /**
     * A null list is ignored. Each element's source is read directly, so list entries must be
     * non-null.
     */
    private void removeAssetListFromResourceSet(List<Asset> assets) {
        if (assets != null) {
            for (Asset asset : assets) {
                removeSourceFromResourceSet(asset.source);
            }
        }
    }

    private void removeAssetFromResourceSet(Asset asset) {
        if (asset != null) {
            removeSourceFromResourceSet(asset.source);
        }
    }

    /**
     * Removing a key that is absent is a no-op. An asset referenced by several overlays is
     * therefore handled correctly, and so is a source that is not in the manifest.
     */
    private void removeSourceFromResourceSet(String source) {
        if (source != null) {
            _resources.remove(source);
        }
    }
    //endregion
}
