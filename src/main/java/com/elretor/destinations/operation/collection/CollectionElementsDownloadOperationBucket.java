/*
 * Bundles the download of one filtered collection into three bucket items: its browse page, its
 * dynamic banners and its articles. Each item decides whether it needs to run and, when submitted,
 * gets a new operation from the injected OperationFactory and starts it. Only the articles
 * operation feeds progress back: its progress signal is wired to _progressHandler, which pushes
 * each value into the bucket's own progress. The OperationBucket base class decides when getItems
 * and the hooks below are called.
 */
package com.elretor.destinations.operation.collection;

import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.FileListDownloadProgress;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationBucket;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.signal.Signal;

import javax.inject.Inject;

public class CollectionElementsDownloadOperationBucket extends OperationBucket {
    private final FilteredCollection _collection;
    private final CollectionElement _collectionElement;

    @Inject
    OperationFactory _operationFactory;

    /**
     * The handler is created once per bucket. It casts the dispatched operation's progress to
     * OperationProgress, so it must only be attached to operations whose progress has that type.
     */
    private final Signal.Handler<Operation> _progressHandler = new Signal.Handler<Operation>() {
        @Override
        public void onDispatch(Operation value) {
            CollectionElementsDownloadOperationBucket.this.updateProgress((OperationProgress) value.getProgress());
        }
    };

    public CollectionElementsDownloadOperationBucket(final CollectionElement collectionElement, final FilteredCollection collection) {
        _collectionElement = collectionElement;
        _collection = collection;
    }

    @Override
    protected OperationBucket.OperationBucketItem[] getItems() {
        // This item is skipped when the collection already reports its BROWSE_PAGE part as
        // downloaded. The other two items always report that they need to run.
        OperationBucket.OperationBucketItem downloadBrowsePage = new OperationBucket.OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                return !CollectionElementsDownloadOperationBucket.this._collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE);
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener myProgressListener) throws Exception {
                // The operation is started before it is returned, so the caller receives one that
                // is already running.
                Operation op = CollectionElementsDownloadOperationBucket.this._operationFactory.createPinCollectionBrowsePageOperation(CollectionElementsDownloadOperationBucket.this._collection, null);
                op.start();
                return op;
            }
        };
        OperationBucket.OperationBucketItem downloadDynamicBanners = new OperationBucket.OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                return true;
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener myProgressListener) throws Exception {
                Operation op = CollectionElementsDownloadOperationBucket.this._operationFactory.createPinCollectionDynamicBannersOperationList(CollectionElementsDownloadOperationBucket.this._collection);
                op.start();
                return op;
            }
        };
        OperationBucket.OperationBucketItem downloadArticles = new OperationBucket.OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                return true;
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener myProgressListener) throws Exception {
                Operation op = CollectionElementsDownloadOperationBucket.this._operationFactory.createPinCollectionArticlesOperation(CollectionElementsDownloadOperationBucket.this._collectionElement, CollectionElementsDownloadOperationBucket.this._collection);
                // The handler is added before start(), so no progress dispatch can happen before
                // the bucket is listening.
                op.getProgressSignal().add(CollectionElementsDownloadOperationBucket.this._progressHandler);
                op.start();
                return op;
            }
        };
        // Only the articles item reports progress, so the bucket's progress tracks the articles
        // download, not the browse page or the banners.
        OperationBucket.OperationBucketItem[] items = {downloadBrowsePage, downloadDynamicBanners, downloadArticles};
        return items;
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // Returning null supplies no starting progress value.
        return null;
    }

    /**
     * Nothing extra happens when the bucket succeeds or fails; the base class handles any shared
     * outcome work.
     */
    @Override
    protected void onOperationSuccess() {
    }

    @Override
    protected void onOperationFailure() {
    }

    @Override
    public String getThreadDescription() {
        // The collection id labels the work; a null _collection would make this throw.
        return this._collection.getId();
    }
}
