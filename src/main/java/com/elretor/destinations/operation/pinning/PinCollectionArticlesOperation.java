/*
 * Pins every Article in a FilteredCollection. It asks a CollectionDownloadManager for one download
 * operation per Article, then blocks until every one of them has finished. doWork walks the
 * collection's chunks, registers a purge blocker and a download for each Article, and records each
 * child operation in _pendingDownloadOperations. A latch is sized to that count. One shared
 * removed-signal handler drops finished children, counts the latch down and reports progress. Any
 * child failure marks this operation FAILED, and the first recoverable DistributionException also
 * purges the downloads. Pause and resume add and remove a download blocker keyed by this
 * operation, and a successful cancel purges and destroys the downloads.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.collectionview.controller.CollectionScrollPositionManager;
import com.elretor.destinations.collectionview.pinning.PinUtils;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.download.CollectionDownloadManager;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.ExceptionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class PinCollectionArticlesOperation extends Operation<OperationProgress> {

    /**
     * Maps each unfinished child download to its Article. It is a concurrent map because doWork
     * calls the handler, which removes entries, while iterating keySet(). A plain HashMap would
     * throw ConcurrentModificationException there.
     */
    private final Map<Operation, Article> _pendingDownloadOperations =
        new ConcurrentHashMap<Operation, Article>();
    /**
     * Assigned in doWork with the child count. It is volatile so that a handler dispatched on
     * another thread sees the assigned latch.
     */
    private volatile CountDownLatch _latch = null;
    private PinOperationProgress _pinProgress = null;

    private final FilteredCollection _collection;
    private final String _collectionId;

    private final CollectionDownloadManager _downloadManager;
    /**
     * getAndSet limits purgeAndDestroy to the first recoverable failure. The same object is the
     * lock for all failure handling in the handler.
     */
    private AtomicBoolean _aborted = new AtomicBoolean(false);

    @Inject
    PurgeManager _purgeManager;
    @Inject
    ExceptionUtils _exceptionUtils;
    @Inject
    PinUtils _pinUtils;

    /**
     * Constructor
     *
     * @param initialPosition the initial scroll position, or null
     * @param collection the Collection being pinned
     * @param signalFactory the factory used to create signals
     */
    public PinCollectionArticlesOperation(CollectionElement initialPosition,
        FilteredCollection collection, SignalFactory signalFactory) {
        super(false);
        _isCancelable = true;
        _isPausable = true;

        _collection = collection;
        _collectionId = _collection.getId();
        // A scroll position manager is built only when an initial position is given. With a null
        // position, the download manager receives null.
        CollectionScrollPositionManager scrollPositionManager =
            initialPosition != null ? new CollectionScrollPositionManager(initialPosition,
                collection, CollectionScrollPositionManager.ScrollPositionManagerMode.PINNING,
                signalFactory, false) : null;
        _downloadManager =
            new CollectionDownloadManager(_collection, false, scrollPositionManager, signalFactory);
    }

    @Override
    protected void doWork() throws Throwable {
        // initialize all download operations but do not execute yet
        List<ISignalingPagedChunk> currentChunks = _collection.getChunks().getChunks();
        _downloadManager.addDownloadBlocker(currentChunks, false);
        for (ISignalingPagedChunk currentChunk : currentChunks) {
            List<CollectionElement> chunkElements = currentChunk.getElementsClone();
            // The index starts at -1 so the first viewable element gets 0. A non-viewable element
            // reuses the last viewable element's index, or -1 if none came before it. Example:
            // viewable, hidden, viewable gives 0, 0, 1. The count resets for each chunk.
            int numViewableElements = -1;
            for (CollectionElement element : chunkElements) {
                // check for cancellation, pause
                checkForInterruption();
                if (element.isViewable()) {
                    numViewableElements += 1;
                }
                ContentElement contentElement = element.getContentElement();
                if (contentElement instanceof Article) {
                    Article article = (Article)contentElement;
                    // register a purge blocker
                    _purgeManager.registerPurgeBlocker(article, _collection, true);
                    // initialize a download operation
                    Operation articleOperation =
                        _downloadManager.requestArticleDownload(_collection, element, article,
                            numViewableElements, true);
                    // Only Articles are added, so the map size fixed below, and with it the latch
                    // count, counts only Article downloads. Other element types are never waited
                    // for.
                    _pendingDownloadOperations.put(articleOperation, article);
                }
            }
        }
        // check for cancellation, pause
        checkForInterruption();

        // With no Articles the count is 0, so await() returns at once and the operation finishes
        // immediately.
        _latch = new CountDownLatch(_pendingDownloadOperations.size());
        // Maximum progress equals the number of child operations. Current progress later becomes
        // the number of children no longer pending.
        _pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());
        updateProgress(_pinProgress);

        // add listeners so that the enclosing Operation is aware of the child Operation's progress
        for (Operation childOperation : _pendingDownloadOperations.keySet()) {
            childOperation.getRemovedSignal().add(_downloadOperationRemovedHandler);
            // invoke the handler directly because childOperation may already be in a state that
            // will never result in a dispatch of its removed signal
            _downloadOperationRemovedHandler.onDispatch(childOperation);
        }
        // remove download blocker after all download operations initialized
        // to prevent purge during initiating download operations
        _downloadManager.removeDownloadBlocker(currentChunks);

        // Blocks the worker thread until the handler has seen every child as done. That happens
        // once for each child, through either the direct call above or a later removed signal.
        _latch.await();
    }




    @Override
    public boolean cancel() {
        // Children are purged and destroyed only when the base cancel succeeds. A false return
        // leaves the downloads untouched.
        if (super.cancel()) {
            _downloadManager.purgeAndDestroy();
            return true;
        }
        return false;
    }


    @Override
    public boolean pause() {
        if (super.pause()) {
            // Pause adds a blocker keyed by this operation, and resume removes that same key. The
            // two must stay paired, or downloads stay blocked.
            _downloadManager.addDownloadBlocker(this, false);
            return true;
        }
        return false;
    }


    @Override
    public boolean resume() {
        if (super.resume()) {
            _downloadManager.removeDownloadBlocker(this);
            return true;
        }
        return false;
    }

    /**
     * A removed-signal listener that waits for download operations to complete so that the pin
     * operation can be marked complete when all of its constituent operations have completed.
     */
    private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler =
        new Signal.Handler<Operation<OperationProgress>>() {

            @Override
            public void onDispatch(Operation<OperationProgress> completedChildOp) {

                OperationState state = completedChildOp.getState();
                // None of the cases has a break. FAILED runs its own block and then the logging
                // shared with COMPLETED, CANCELLED, ACTIVE and PAUSED. Any other state skips both.
                switch (state) {
                case FAILED:
                    Throwable throwable = completedChildOp.getThrowable();
                    // An IOException is converted first, so a DistributionException produced by
                    // the conversion can be tested for recoverability below.
                    if (throwable instanceof IOException) {
                        throwable =
                            _exceptionUtils.convertIOException((IOException)throwable);
                    }

                    synchronized (_aborted) {
                        // check if pin operation should be cancelled after recoverable errors
                        if ((throwable instanceof DistributionException)
                            && _pinUtils
                                .isRecoverableException((DistributionException)throwable)
                            && !_aborted.getAndSet(true)) {
                            // purge all pinned articles
                            _downloadManager.purgeAndDestroy();
                        }
                        // Keeps the first failure's throwable. Later failures leave the state and
                        // throwable as they are.
                        if (getState() != OperationState.FAILED) {
                            setState(OperationState.FAILED, throwable);
                        }
                    }
                case COMPLETED:
                case CANCELLED:
                case ACTIVE:
                case PAUSED:
                    // the article corresponding to the operation that completed
                    Article articleFromCompletedOperation =
                        _pendingDownloadOperations.get(completedChildOp);

                    DpsLog.v(DpsLogCategory.PINNING,
                        "Status of pin Operation changed to %s for Article %s",
                        state,
                        articleFromCompletedOperation != null
                            ? articleFromCompletedOperation.getId() : null);
                default:
                    break;
                }

                // A non-null result from remove() means each child counts the latch down at most
                // once. This matters because the handler can run twice for the same child: once
                // directly from doWork and once from its removed signal.
                if (completedChildOp.isDone()
                    && _pendingDownloadOperations.remove(completedChildOp) != null) {
                    _latch.countDown();

                    if (completedChildOp.getState() == OperationState.COMPLETED) {
                        // update progress if active download operation was completed
                        _pinProgress.setCurrentProgress(_pinProgress.getMaxProgress()
                            - _latch.getCount());
                        updateProgress(_pinProgress);
                    }
                }
            }
        };

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
