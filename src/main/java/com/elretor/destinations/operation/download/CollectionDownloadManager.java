/*
 * Schedules download-and-parse operations for the articles of one collection, nearest to the
 * reader's current focus first. requestArticleDownload builds an operation, records it in
 * _pendingArticleTasks and passes its task to a TaskScheduler. The scheduler calls back into add
 * and poll, which keep queued tasks in _operationTree keyed by viewable index, and poll hands out
 * the queued entry nearest the focus index. Focus changes post a delayed reprioritization that
 * cancels tasks marked by cancelDownloadRequest and pauses running operations when a queued task
 * is closer. A paused operation's state handler puts a clone of its task back on the scheduler.
 * Download blockers pause the scheduler and detach the scroll handler until every blocker is
 * removed. The maps and tree are guarded by the instance monitor, and the blocker set by its own
 * monitor.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.controller.CollectionScrollPositionManager;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.CollectionScrollPosition;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.TaskQueue;
import com.elretor.destinations.utils.concurrent.TaskScheduler;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Triggers downloads of collection and article content for render, including checking for updates
 * and pausing as appropriate.
 */
public class CollectionDownloadManager
extends AbstractEntityDownloadManager
implements TaskQueue<ArticleDownloadFutureTask> {

    /**
     * Filled by the injection call in the constructor, which runs before the scheduler is built
     * from this executor.
     */
    @Inject
    BackgroundExecutor _executor;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * One entry per element with a live operation, used to share an existing operation between
     * repeated requests; the operation's state handler removes the entry once the operation
     * completes, fails or is cancelled.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _pendingArticleTasks = new ConcurrentHashMap<>();
    /**
     * Marked by cancelDownloadRequest but only acted on in _reprioritizeRunnable, so a marked task
     * keeps running until the next reprioritization.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _operationTasksToCancel = new ConcurrentHashMap<>();
    /**
     * Queued tasks waiting for poll, keyed by viewable index, so there is one task per index and a
     * later put with the same index replaces the earlier one.
     */
    private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree = new TreeMap<>();
    /**
     * Volatile because the scroll handler writes it while distance calculations in poll and the
     * reprioritize runnable read it.
     */
    private volatile CollectionScrollPosition _scrollPosition = null;
    /**
     * Tokens that hold the scheduler paused; guarded by synchronizing on the set itself, not on
     * the manager.
     */
    private final Set<Object> _downloadBlockers = new HashSet<>();

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {

        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            // Other property changes are ignored. The old value is assumed non-null because its
            // focus index is read without a check.
            if ("scrollPosition".equals(change.getPropertyName())) {
                final CollectionScrollPosition oldPosition = (CollectionScrollPosition)change.getOldValue();
                _scrollPosition = (CollectionScrollPosition)change.getNewValue();

                // Reprioritization is posted only when the focus index actually changed, with a
                // 400 ms delay, so small scrolls within one article cost nothing.
                if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) {
                    _threadUtils.postOnUiThread(_reprioritizeRunnable, 400L, true);
                }
            }
        }
    };

    private final Runnable _reprioritizeRunnable = new Runnable() {

        @Override
        public void run() {
            // When reprioritization is disabled the runnable does nothing at all, so dwell
            // cancellations and preemption never happen.
            if (_allowImmediateReprioritization) {
                // Pausing first stops the scheduler from polling while the tree is changed and
                // running tasks are judged.
                _downloadScheduler.pause();

                // Handle any stored up tasks that were tagged for cancellation due to dwelling
                synchronized (CollectionDownloadManager.this) {
                    for (final ArticleDownloadFutureTask task : _operationTasksToCancel.values()) {
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling article operation list task after dwell %s", task.request.article);
                        task.request.operation.cancel();
                        // Removing the tree entry as well keeps poll from handing out an operation
                        // that is already cancelled.
                        _operationTree.remove(task.request.viewableIndex);
                    }
                    _operationTasksToCancel.clear();
                }

                // Reprioritize all active tasks in download queue if we have higher priority ones
                final Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
                final Map.Entry<Integer, ArticleDownloadFutureTask> highestPriorityEntry = getHighestPriorityEntry();
                final ArticleDownloadFutureTask highestPriorityTask = highestPriorityEntry == null ? null : highestPriorityEntry.getValue();

                if (highestPriorityTask != null && !runningTasks.isEmpty()) {
                    // Example: focus 5, running task at index 9 (distance 4), queued task at index
                    // 6 (distance 1); 1 is less than 4, so the running work is preempted.
                    if (isTaskHigherPriority(highestPriorityTask, runningTasks)) {
                        // We are reprioritizing so pause all in progress operations
                        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Clearing download task queue so we can reprioritize. We will pause the " +
                                "currently running operation.");

                        // The running set is cleared before pausing. Each pause reaches the PAUSED
                        // branch of that operation's state handler, which cancels the future and
                        // schedules a clone, so the paused work is queued again and competes by
                        // distance.
                        _downloadScheduler.clearRunningTasks();

                        for (final ArticleDownloadFutureTask task : runningTasks) {
                            task.request.operation.pause();
                        }
                    } else {
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Highest priority task did not change.");
                    }
                } else {
                    DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Nothing to reprioritize.");
                }

                // Unpause the download manager if nothing else is blocking download queue processing
                synchronized (_downloadBlockers) {
                    // Resuming only when no blocker is held keeps a reprioritization from undoing
                    // a block added meanwhile.
                    if (_downloadBlockers.isEmpty()) {
                        _downloadScheduler.resume();
                    }
                }
            }
        }
    };

    private final Collection _collection;
    /**
     * Taken from the allowOperationPause argument; it decides whether _reprioritizeRunnable has
     * any effect.
     */
    private final boolean _allowImmediateReprioritization;
    private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;
    private final CollectionScrollPositionManager _scrollPositionManager;

    public CollectionDownloadManager(Collection collection, boolean allowOperationPause, CollectionScrollPositionManager scrollPosMgr, SignalFactory signalFactory) {
        super(signalFactory);
        // Injection must come before the scheduler is created, because the scheduler is built with
        // the injected executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collection = collection;
        _allowImmediateReprioritization = allowOperationPause;
        _downloadScheduler = new TaskScheduler<>(_executor, this, 1);

        _scrollPositionManager = scrollPosMgr;
        // With a manager, the position tracks scrolling. Without one, the position is fixed at
        // index 0 on the leading chunk and no scroll handler is registered, so scrolling never
        // triggers reprioritization.
        if (_scrollPositionManager != null) {
            _scrollPosition = scrollPosMgr.getScrollPosition();
            _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        } else {
            // Just use the first article and don't worry about updates otherwise
            final ISignalingPagedChunk leadingChunk = _collection.getChunks().getLeadingChunk();
            final LinkedList<CollectionElement> viewableElements = leadingChunk.getViewableElements();
            // The stable id is null when the leading chunk has no viewable elements.
            final String firstElementStableId = !viewableElements.isEmpty() ? viewableElements.getFirst().getContentElement().getName() : null;
            _scrollPosition = new CollectionScrollPosition(0, 0, 0, firstElementStableId, leadingChunk, viewableElements);
        }
    }

    /**
     * Add a blocker that will prevent download queue processing, pause propagation of scroll
     * positions and optionally cancel all running download operations. The download queue will
     * not start again until all blockers have been removed.
     */
    @Override
    public void addDownloadBlocker(final Object blocker, final boolean interruptCurrentOperations) {
        synchronized (_downloadBlockers) {
            // Only the first blocker detaches the scroll handler and pauses the scheduler; later
            // blockers are only recorded.
            if (_downloadBlockers.isEmpty()) {
                // Pause reprioritization signal side effects while download queue is blocked
                if (_scrollPositionManager != null) {
                    _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                }

                // Pause processing download queue
                _downloadScheduler.pause();
            }

            // As a set, adding the same blocker twice records it once, so a single removal
            // releases it.
            _downloadBlockers.add(blocker);
        }

        // Cancel any currently running operations
        if (interruptCurrentOperations) {
            // Interruption happens outside the blocker lock. Cancelling each operation drives its
            // state handler, which removes the task from the pending map and the tree.
            final Set<ArticleDownloadFutureTask> tasks = _downloadScheduler.getRunningTasks();
            _downloadScheduler.clearRunningTasks();

            for (final ArticleDownloadFutureTask task : tasks) {
                task.request.operation.cancel();
            }
        }
    }

    @Override
    public void removeDownloadBlocker(final Object blocker) {
        synchronized (_downloadBlockers) {
            _downloadBlockers.remove(blocker);

            if (_downloadBlockers.isEmpty()) {
                // Restart reprioritization signal side effects when download queue becomes unblocked
                if (_scrollPositionManager != null) {
                    _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
                }

                // Resume processing download queue
                _downloadScheduler.resume();
            }
        }
    }

    @Override
    Entity getEntity() {
        return _collection;
    }

    /**
     * Publishes whether any article operation is still pending; callers invoke it under the
     * monitor right after changing _pendingArticleTasks.
     */
    private synchronized void updateHasPendingDownloads() {
        setHasPendingDownloads(!_pendingArticleTasks.isEmpty());
    }

    @Override
    synchronized public boolean add(final ArticleDownloadFutureTask task) {
        final ArticleDownloadRequest request = task.request;
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Adding download for article:%s", request.article.getId());
        _operationTree.put(request.viewableIndex, task);
        return true;
    }

    /**
     * Recomputes each queued task's viewable index from the manager's current position by article
     * name, then rebuilds the tree. It does nothing without a scroll position manager.
     */
    synchronized public void updateDownloadPriority() {
        if (_scrollPositionManager == null) {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Not re-indexing download priorities. Scroll position manager is null.");
        } else {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Re-indexing download priorities");
            _downloadScheduler.pause();

            // We need to reindex the viewable indices and put back into the tree
            final TreeMap<Integer, ArticleDownloadFutureTask> operationTreeToUpdate = (TreeMap)_operationTree.clone();
            _operationTree.clear();
            final CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();

            for (final Map.Entry<Integer, ArticleDownloadFutureTask> entry : operationTreeToUpdate.entrySet()) {
                final ArticleDownloadFutureTask value = entry.getValue();
                final String articleName = value.request.article.getName();
                final int viewableIndex = scrollPosition.getViewablePosition(articleName);
                DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Updating download viewable index from %d to %d for article %s", value.request.viewableIndex, viewableIndex, articleName);
                // The request's index is updated too, because the terminal-state handler removes
                // the tree entry using request.viewableIndex.
                value.request.viewableIndex = viewableIndex;
                _operationTree.put(viewableIndex, value);
            }

            // The scheduler resumes only when no blocker is held, matching the runnable's rule.
            if (_downloadBlockers.isEmpty()) {
                _downloadScheduler.resume();
            }
        }
    }

    public void purgeAndDestroy() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Purging article download queue.");
        // The manager uses itself as a blocker and never removes it here, so the scheduler stays
        // paused after the purge. Running operations are also cancelled.
        addDownloadBlocker(this, true);

        synchronized (this) {
            _operationTree.clear();
            _operationTasksToCancel.clear();

            // Cancelling fires each operation's state handler, which removes entries from this map
            // during the loop; iterating a ConcurrentHashMap tolerates that.
            for (final ArticleDownloadFutureTask task : _pendingArticleTasks.values()) {
                task.request.operation.cancel();
            }
        }
    }

    @Override
    synchronized public ArticleDownloadFutureTask poll() {
        final Map.Entry<Integer, ArticleDownloadFutureTask> entry = getHighestPriorityEntry();
        final ArticleDownloadFutureTask task;

        if (entry == null) {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Start entry was null. No items remaining to download.");
            task = null;
        } else {
            task = entry.getValue();
            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Next task article:%s, type:%s, index:%d", task.request.article.getId(), task.request.type, entry.getKey());
            _operationTree.remove(entry.getKey());
        }

        return task;
    }

    /**
     * Returns true as soon as task1 beats any one task in the set, not all of them. Nearer to
     * focus wins, and equal distances go to the lower type ordinal. Example: focus 4, task1 at 5
     * and a set with tasks at 2 and 4 gives 1 < 2, so true.
     */
    private boolean isTaskHigherPriority(final ArticleDownloadFutureTask task1, final Set<ArticleDownloadFutureTask> taskSet) {
        final int task1Distance = getTaskDistance(task1);
        boolean isHigherPriority = false;

        for (final ArticleDownloadFutureTask task2 : taskSet) {
            final int task2Distance = getTaskDistance(task2);

            if (task1Distance < task2Distance ||
                    (task1Distance == task2Distance && task1.request.type.ordinal() < task2.request.type.ordinal())) {
                isHigherPriority = true;
                break;
            }
        }

        return isHigherPriority;
    }

    private int getTaskDistance(final ArticleDownloadFutureTask task) {
        // Absolute difference, so an index 3 below the focus ranks equal to one 3 above it.
        return Math.abs(_scrollPosition.getFocusIndex() - task.request.viewableIndex);
    }

    /**
     * Takes the entry nearest the focus from the helper, then compares it with the next lower key
     * in the tree. Because each ARTICLE case ends its side after one step, at most two entries are
     * compared. Example: keys {2, 7, 9} and focus 6 give start 7 (distance 1) against left 2
     * (distance 4), so 7 wins.
     */
    synchronized private Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry() {
        final int articleFocusIndex = _scrollPosition.getFocusIndex();
        final Map.Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry(_operationTree, articleFocusIndex);

        if (startEntry != null) {
            final int startIndex = startEntry.getKey();
            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", articleFocusIndex, startIndex);
            Map.Entry<Integer, ArticleDownloadFutureTask> right = startEntry;
            Map.Entry<Integer, ArticleDownloadFutureTask> left = _operationTree.lowerEntry(startIndex);

            int distanceRight, distanceLeft;
            // Starting at MAX_VALUE makes the first examined entry on each side always pass the <=
            // test.
            distanceRight = distanceLeft = Integer.MAX_VALUE;
            Map.Entry<Integer, ArticleDownloadFutureTask> nearestRight, nearestLeft;
            nearestRight = nearestLeft = null;

            boolean doneSearchingRight, doneSearchingLeft;
            // Right is the non-null start entry; left is null when the start entry holds the
            // lowest key.
            doneSearchingRight = right == null;
            doneSearchingLeft = left == null;

            while (!doneSearchingRight || !doneSearchingLeft) {
                DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "doneSearchingRight:%b, nearestRight:%s, right:%s, doneSearchingLeft:%b, nearestLeft:%s, left:%s", doneSearchingRight, nearestRight, right, doneSearchingLeft, nearestLeft, left);

                if (!doneSearchingRight) {
                    final ArticleDownloadFutureTask task = right.getValue();
                    final ArticleDownloadFutureTask.DownloadTaskType taskType = task.request.type;

                    switch (taskType) {
                        case ARTICLE:
                            final int articleDistance = Math.abs(right.getKey() - articleFocusIndex);

                            if (articleDistance <= distanceRight) {
                                distanceRight = articleDistance;
                                nearestRight = right;
                            }

                            doneSearchingRight = true;

                            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Right type was an article download. articleDistance:%d", articleDistance);
                            break;
                        default:
                            // Any task type other than ARTICLE throws instead of being ranked.
                            throw new IllegalStateException("Unhandled task type: " + taskType);
                    }
                }

                if (!doneSearchingLeft) {
                    final ArticleDownloadFutureTask task = left.getValue();
                    final ArticleDownloadFutureTask.DownloadTaskType taskType = task.request.type;

                    switch (taskType) {
                        case ARTICLE:
                            final int articleDistance = Math.abs(left.getKey() - articleFocusIndex);

                            if (articleDistance <= distanceLeft) {
                                distanceLeft = articleDistance;
                                nearestLeft = left;
                            }

                            doneSearchingLeft = true;

                            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Left type was an article download. articleDistance:%d", articleDistance);
                            break;
                        default:
                            throw new IllegalStateException("Unhandled task type: " + taskType);
                    }
                }
            }

            // A starting entry exists, so at least one nearest entry is expected
            if (nearestRight == null || nearestLeft == null) {
                if (nearestRight != null) {
                    return nearestRight;
                } else if (nearestLeft != null) {
                    return nearestLeft;
                } else {
                    throw new IllegalStateException("If we have a starting entry, we should always have a task to return. Otherwise, the download operation tree should be empty.");
                }
            } else if (distanceRight == distanceLeft) {
                // If equidistant from focus position, prefer the lower task type ordinal
                return nearestRight.getValue().request.type.ordinal() > nearestLeft.getValue().request.type.ordinal() ? nearestLeft : nearestRight;
            } else {
                // Example: distances 2 on the right and 5 on the left return the right-hand entry.
                return distanceRight < distanceLeft ? nearestRight : nearestLeft;
            }
        } else {
            return null;
        }
    }

    /**
     * Picks whichever of ceiling and floor lies closer to the position, ceiling on a tie. When the
     * position is itself a key, both are the same entry. Example: keys 3 and 7 at position 5 give
     * distances 2 and 2, so 7. Returns null for an empty tree.
     */
    private Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(final TreeMap<Integer, ArticleDownloadFutureTask> tree, final int position) {
        final Map.Entry<Integer, ArticleDownloadFutureTask> ceiling = tree.ceilingEntry(position);
        final Map.Entry<Integer, ArticleDownloadFutureTask> floor = tree.floorEntry(position);
        Map.Entry<Integer, ArticleDownloadFutureTask> bestEntry = null;

        if (ceiling != null && floor != null) {
            final int ceilingDistance = Math.abs((ceiling.getKey() - position));
            final int floorDistance = Math.abs((floor.getKey() - position));
            final int distanceDiff = ceilingDistance - floorDistance;
            bestEntry = distanceDiff <= 0 ? ceiling : floor;
        } else if (ceiling != null) {
            bestEntry = ceiling;
        } else if (floor != null) {
            bestEntry = floor;
        }

        return bestEntry;
    }

    /**
     * Request a download of a collection element and all related assets in download dependency order.
     */
    public Operation requestArticleDownload(final Collection collection,
                                            final CollectionElement collectionElement,
                                            final Article article,
                                            final int viewableIndex,
                                            final boolean forceCheckForUpdate) {
        // Negative indices are rejected because priority is the distance between an index and the
        // focus index.
        if (viewableIndex < 0) {
            throw new IllegalArgumentException("Viewable index was " + viewableIndex + " for article " + article.getName());
        }

        // A request for an element with a live operation returns that operation unchanged, so the
        // new index and update flag are ignored.
        final Operation<OperationProgress> pendingOperation = getPendingOperation(collectionElement);
        final Operation<OperationProgress> operation;

        if (pendingOperation != null) {
            operation = pendingOperation;
        } else {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Requested download and parse for index: %d, article: %s", viewableIndex, article.getId());
            final Operation<OperationProgress> downloadAndParseOperation;

            // Forcing an update check builds the update-then-download operation list; otherwise a
            // download-and-parse bucket is built.
            if (forceCheckForUpdate) {
                downloadAndParseOperation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(collection, collectionElement, article, false);
            } else {
                downloadAndParseOperation = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(article, collectionElement, false);
            }

            final ArticleDownloadRequest request = new ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType.ARTICLE, collectionElement, article, viewableIndex, downloadAndParseOperation);
            final ArticleDownloadFutureTask task = ArticleDownloadFutureTask.create(request);

            final Signal.Handler<Operation<OperationProgress>> stateChangedHandler = new Signal.Handler<Operation<OperationProgress>>() {

                @Override
                public void onDispatch(final Operation<OperationProgress> data) {
                    switch (data.getState()) {
                        // Any terminal state removes the task from the pending map and the tree
                        // and refreshes the pending flag, under the same monitor as poll and add.
                        case COMPLETED:
                        case FAILED:
                        case CANCELLED:
                            synchronized (CollectionDownloadManager.this) {
                                _pendingArticleTasks.remove(collectionElement);
                                _operationTree.remove(request.viewableIndex);
                                updateHasPendingDownloads();
                            }
                            break;
                        // A pause, as caused by reprioritization, cancels this future and
                        // schedules a clone, so the same operation is queued again by its index.
                        case PAUSED:
                            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Download operation was paused for article: %s", article.getId());
                            task.cancel(true);
                            _downloadScheduler.schedule(task.clone());
                            break;
                    }
                }
            };

            request.setStateChangedHandler(stateChangedHandler);
            downloadAndParseOperation.getStateChangeSignal().add(stateChangedHandler);

            // The first check ran outside this monitor, so two threads could each build an
            // operation for one element. Rechecking under the lock keeps only the first one
            // recorded.
            synchronized (CollectionDownloadManager.this) {
                final Operation<OperationProgress> recheckedPendingOperation = getPendingOperation(collectionElement);
                if (recheckedPendingOperation != null) {
                    // Pending operation added in another thread so cancel and clean up and return existing one
                    downloadAndParseOperation.getStateChangeSignal().remove(stateChangedHandler);
                    // The handler is removed before cancelling, otherwise the losing operation's
                    // CANCELLED state would remove the winner's entry from the pending map.
                    downloadAndParseOperation.cancel();
                    return recheckedPendingOperation;
                }
                _pendingArticleTasks.put(collectionElement, task);
                updateHasPendingDownloads();
            }

            _downloadScheduler.schedule(task);
            // Posting a reprioritization lets a newly requested article nearer the focus preempt a
            // running download.
            _threadUtils.postOnUiThread(_reprioritizeRunnable, 400L, true);
            operation = request.operation;
        }

        return operation;
    }


    /**
     * Returns null when the element has no pending task.
     */
    synchronized private Operation<OperationProgress> getPendingOperation(final CollectionElement collectionElement) {
        return _pendingArticleTasks.containsKey(collectionElement) ? _pendingArticleTasks.get(collectionElement).request.operation : null;
    }

    /**
     * Only marks the element's ARTICLE task; the operation is cancelled on the next
     * reprioritization run, and never when reprioritization is disabled.
     */
    synchronized public void cancelDownloadRequest(final CollectionElement collectionElement) {
        final ArticleDownloadFutureTask task = _pendingArticleTasks.get(collectionElement);

        if (task != null && task.request.type == ArticleDownloadFutureTask.DownloadTaskType.ARTICLE) {
            _operationTasksToCancel.put(collectionElement, _pendingArticleTasks.get(collectionElement));
        }
    }
}
