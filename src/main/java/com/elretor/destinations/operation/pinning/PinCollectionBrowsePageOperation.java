/*
 * Fetches the images a collection's browse page needs: an optional background image and one
 * thumbnail per card. doWork registers a purge blocker and saves the collection as
 * DOWNLOAD_INITIATED. For each image it either copies the file straight from the Glide disk cache
 * into the collection root or queues a DownloadRequest. It then hands off to the base
 * FileListDownloadOperation. startDownloads issues the queued requests through
 * prepareAndStartDownload. onOperationSuccess marks the collection with the BROWSE_PAGE download
 * part and saves it. Progress is never reported.
 */
package com.elretor.destinations.operation.pinning;

import android.util.SparseArray;

import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.Files;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.downloadmanager.DpsDownloadManager;
import com.elretor.destinations.downloadmanager.DpsDownloadTask;
import com.elretor.destinations.glide.DpsDiskLruCacheWrapper;
import com.elretor.destinations.glide.DpsGlideUrl;
import com.elretor.destinations.glide.DpsOriginalKey;
import com.elretor.destinations.glide.DpsSafeKeyGenerator;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.CardMatrix;
import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DistilledCardTemplate;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.Layout;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.LayoutCardTemplate;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionBrowsePageOperation extends FileListDownloadOperation {

    private final FilteredCollection _collection;
    private final String _collectionId;

    /* Used to coordinate directory creation when downloaded from multiple threads */
    private final static Object DIRECTORY_LOCK_FINAL = new Object();
    private final DeviceUtils _deviceUtils;

    @Inject
    PurgeManager _purgeManager;
    @Inject
    DpsSafeKeyGenerator _safeKeyGenerator;
    /**
     * Filled only by doWork before it calls the base doWork, and read by startDownloads. Images
     * found in the Glide cache never get an entry.
     */
    private final ArrayList<DownloadRequest> _downloadRequests =
        new ArrayList<PinCollectionBrowsePageOperation.DownloadRequest>();

    /**
     * Constructor
     *
     * @param collection - the Collection being pinned
     * @param progressListener - listens to progress/completion
     */
    public PinCollectionBrowsePageOperation(FilteredCollection collection,
        DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager,
        BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils,
        SettingsService settingsService, DeviceUtils deviceUtils) throws IOException {
        super(true, collection.getTempRoot(), collection.getRoot(), progressListener,
            downloadManager, threadUtils, backgroundExecutor, settingsService);
        _collection = collection;
        _collectionId = collection.getId();
        _deviceUtils = deviceUtils;
    }

    /*
     * (non-Javadoc)
     * @see com.elretor.destinations.operation.FileListDownloadOperation#getPurgeable()
     */
    @Override
    protected Purgeable getPurgeable() {
        return _collection;
    }

    /*
     * (non-Javadoc)
     * @see com.elretor.destinations.operation.FileListDownloadOperation#startDownloads()
     */
    @Override
    protected void startDownloads() throws Exception {

        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD,
            "Initializing download for browse page: %s",
            _collectionId);

        // If every image came from the Glide cache the list is empty, and no download starts.
        for (DownloadRequest downloadRequest : _downloadRequests) {
            DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: initiate download %s", downloadRequest.url);
            prepareAndStartDownload(downloadRequest.url, downloadRequest.tempRoot,
                downloadRequest.destRoot, downloadRequest.fileName, null, true,
                downloadRequest.entity, _collection, true);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.elretor.destinations.operation.FileListDownloadOperation#shouldDownload(java.lang.String)
     */
    @Override
    protected boolean shouldDownload(String fileName) {
        // Every file qualifies, because the selection already happened in doWork, where cached
        // images were left out of the queue.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.elretor.destinations.operation.FileListDownloadOperation#doWork()
     */
    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s",
            _collectionId);

        // register a purge blocker for the collection
        _purgeManager.registerPurgeBlocker(_collection, _collection, true);

        // mark as initiated, assume a download will be required
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
        // persist up front
        _collection.persist();

        // create download for the background image
        Layout layout = _collection.getLayout();

        // If the layout uses a background image and the collection has one too, include it to
        // download
        if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
            // The background is fetched only when the layout uses one and the collection has an
            // href. The safe key derived from the original-image key serves both as the cache
            // lookup and as the file name under the collection root.
            String backgroundImageUrl =
                _settingsService.createDeliveryUrl(_collection.getId(), _collection
                    .getBackgroundHref());

            DpsGlideUrl backgroundGlideUrl =
                new DpsGlideUrl(_collection, null, backgroundImageUrl, null);
            DpsOriginalKey backgroundKey =
                new DpsOriginalKey(backgroundGlideUrl.getCacheKey(), EmptySignature.obtain());
            String fileName = _safeKeyGenerator.getSafeKey(backgroundKey);

            // On a cache hit the file is already copied into place and nothing is queued. A miss,
            // or any error during the copy, queues a network download under the same file name.
            if (!getImageFromGlide(backgroundKey, fileName)) {
                DownloadRequest downloadRequest = new DownloadRequest();
                downloadRequest.entity = _collection;
                downloadRequest.url = backgroundImageUrl;
                downloadRequest.tempRoot = _collection.getTempRoot();
                downloadRequest.destRoot = _collection.getRoot();
                downloadRequest.fileName = fileName;

                _downloadRequests.add(downloadRequest);
            }
        }

        // Maps each card-template index to its distilled template for this matrix and the usable
        // screen size, or to null when none exists. It is built once so each card below needs only
        // a lookup.
        SparseArray<DistilledCardTemplate> distilledTemplates = new SparseArray<DistilledCardTemplate>();
        CardMatrix layoutMatrix = _collection.getMatrix();

        for (LayoutCardTemplate layoutCardTemplate : _collection.getLayout().getCardTemplates()) {
            CardTemplate cardTemplate = layoutCardTemplate.getCardTemplate();

            if (cardTemplate.hasDistilled(layoutMatrix, _deviceUtils.getUsableScreenDimensions())) {

                distilledTemplates.put(cardTemplate.getIndex(),
                    cardTemplate.getDistilled(layoutMatrix, _deviceUtils.getUsableScreenDimensions()));
            } else {
                // An explicit null has the same effect as a missing index: SparseArray.get returns
                // null, and the card falls back to the default thumbnail href below.
                distilledTemplates.put(cardTemplate.getIndex(), null);
            }
        }

        // check each card for a need to fetch assets for it
        List<ISignalingPagedChunk> currentChunks = _collection.getChunks().getChunks();
        for (ISignalingPagedChunk currentChunk : currentChunks) {
            List<CollectionElement> chunkElements = currentChunk.getElementsClone();
            for (CollectionElement element : chunkElements) {
                // check for cancellation, pause
                checkForInterruption();
                ContentElement contentElement = element.getContentElement();

                // Articles hidden from the browse page need no thumbnail. Every other element,
                // including non-Article content, gets one.
                if (contentElement instanceof Article
                    && ((Article)contentElement).hideFromBrowsePage()) {
                    continue;
                }

                DistilledCardTemplate cardTemplate =
                    distilledTemplates.get(element.getCardTemplate().getIndex());
                String url;
                if (cardTemplate != null) {
                    // A distilled template yields a sized href: getHrefForSize receives the
                    // distilled image width and height plus the device's image-size percent.
                    url =
                        _settingsService.createDeliveryUrl(contentElement.getId(),
                            contentElement.getDynamicThumbnailHref().getHrefForSize(
                                cardTemplate.image.width, cardTemplate.image.height,
                                _deviceUtils.getImageSizePercent()));
                } else {
                    url =
                        _settingsService.createDeliveryUrl(contentElement.getId(), contentElement
                            .getDynamicThumbnailHref().getDefaultHref());
                }

                DpsGlideUrl glideUrl = new DpsGlideUrl(contentElement, _collection, url, null);
                DpsOriginalKey originalKey =
                    new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
                // The file name comes from the cache key, so a given URL always maps to the same
                // file name and to the same Glide cache entry.
                String fileName = _safeKeyGenerator.getSafeKey(originalKey);

                if (!getImageFromGlide(originalKey, fileName)) {
                    DownloadRequest downloadRequest = new DownloadRequest();
                    downloadRequest.entity = contentElement;
                    downloadRequest.url = url;
                    downloadRequest.tempRoot = _collection.getTempRoot();
                    downloadRequest.destRoot = _collection.getRoot();
                    downloadRequest.fileName = fileName;
                    _downloadRequests.add(downloadRequest);
                }
            }
        }

        // The base doWork runs only after every request is queued, since startDownloads reads
        // _downloadRequests.
        super.doWork();
    }

    /*
     * (non-Javadoc)
     * @see com.elretor.destinations.operation.FileListDownloadOperation#cancel()
     */
    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s",
            _collectionId);
        // This override only logs. Cancellation itself is left to the base class.
        return super.cancel();
    }

    /*
     * (non-Javadoc)
     * @see com.elretor.destinations.operation.FileListDownloadOperation#pause()
     */
    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s",
            _collectionId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s",
            _collectionId);
        return super.resume();
    }

    /*
     * (non-Javadoc)
     * @see com.elretor.destinations.operation.FileListDownloadOperation#onOperationSuccess()
     */
    @Override
    protected void onOperationSuccess() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s",
            _collectionId);

        // BROWSE_PAGE is recorded only on success. A persist failure is logged and swallowed, so
        // the operation still succeeds while the stored row may keep DOWNLOAD_INITIATED.
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.BROWSE_PAGE);
        try {
            _collection.persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PINNING, e, "Failed to persist Collection changes");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.elretor.destinations.operation.FileListDownloadOperation#onOperationFailure()
     */
    @Override
    protected void onOperationFailure() {
        // Failure only logs, so the collection keeps the DOWNLOAD_INITIATED part set in doWork.
        DpsLog.w(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s",
            _collectionId);
    }

    /*
     * (non-Javadoc)
     * @see com.elretor.destinations.operation.Operation#getThreadDescription()
     */
    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.elretor.destinations.operation.FileListDownloadOperation#getOperationProgress(java.util
     * .HashMap)
     */
    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Browse page download progress is not reported.
        return null;
    }

    /**
     * Plain holder for one queued image download. It carries the owning entity, the delivery URL,
     * the temp and destination roots and the file name.
     */
    private class DownloadRequest {
        public Entity entity;
        public String url;
        public File tempRoot;
        public File destRoot;
        public String fileName;
    }

    /*
     * Returns true iff the file was copied from the Glide image cache to fileName
     */
    private boolean getImageFromGlide(DpsOriginalKey cacheKey, String fileName) {

        // Stays false if the Glide disk cache wrapper is unset, the key isn't cached, or any step
        // throws. Any exception is swallowed, so the caller falls back to a network download.
        boolean status = false;
        try {
            File cachedFile;
            if (DpsDiskLruCacheWrapper.get() != null) {
                cachedFile = DpsDiskLruCacheWrapper.get().get(cacheKey);
            } else {
                cachedFile = null;
            }
            if (cachedFile != null) {
                File destFile = new File(_collection.getRoot(), fileName);

                // ensure that the directories exist
                synchronized (DIRECTORY_LOCK_FINAL) {
                    destFile.getParentFile().mkdirs();
                }

                // Guava's Files.copy overwrites any existing file at destFile.
                Files.copy(cachedFile, destFile);

                status = true;

                DpsLog.v(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "PinCollectionBrowsePageOperation: retrieved from Glide %s", cacheKey);
            }
        } catch (Exception e) {
            // do nothing
        }

        return status;
    }
}
