/*
 * Keeps at most one pending item per key for one task type, and can throttle a key for a fixed
 * time after its operation starts. requestOperation refuses a key that is pending or throttled.
 * Otherwise it creates an item and either returns its operation at once or hands the item to a
 * TaskScheduler built over this queue, whose add and poll give FIFO order. The item's removal
 * handler later clears the pending entry, and for a non-COMPLETED end also the throttle entry,
 * saving FAILED items for retry when the type allows it.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.TimeUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.TaskQueue;
import com.elretor.destinations.utils.concurrent.TaskScheduler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Mimic's a priority queue with remove by key semantics. This also supplies
 * basic throttling functionality. All timestamps come from elapsed real-time to
 * account for the possibility of the clock being changed by a user.
 * 
 */
class OperationTaskQueue implements TaskQueue<OperationTaskQueueItem>
{
    /**
     * Maps each key to its one live item; a key present here makes requestOperation refuse a
     * second request for it.
     */
    private final Map<Object, OperationTaskQueueItem>             _pendingOperations = new HashMap<>();
    /**
     * FIFO of items waiting for the scheduler; poll takes from the front, and items leave it when
     * cancelled, when they end without completing, or when they are taken for immediate use.
     */
    private final LinkedList<OperationTaskQueueItem>              _inactiveOperationQueue;

    // Throttled queue, ordered by start time
    private final PriorityQueue<OperationTaskQueueItem>           _throttledQueue    = new PriorityQueue<>();
    /**
     * Keys still inside their throttle window, mapped to the item that opened it; kept in step
     * with _throttledQueue and filled only when throttling is enabled.
     */
    private final Map<Object, OperationTaskQueueItem>             _throttledObjects  = new HashMap<>();

    private final TaskScheduler<OperationTaskQueueItem>           _scheduler;
    private final TimeUtils                                       _timeUtils;
    private final OperationTaskType                               _taskType;
    private final boolean                                         _isThrottlingEnabled;
    /**
     * Items whose operation ended FAILED, waiting for retryFailedOperationsIfNecessary; null
     * unless the type enables retries, so every use is guarded by that flag.
     */
    private final LinkedList<OperationTaskQueueItem>              _failedRetryOperationQueue;

    OperationTaskQueue( final OperationTaskType taskType, final BackgroundExecutor executor, final TimeUtils timeUtils )
    {
        _taskType = taskType;
        // A zero duration, as for DYNAMIC_BANNER_DOWNLOAD, turns off all throttle bookkeeping.
        _isThrottlingEnabled = taskType.getThrottleDurationNs() > 0;
        _scheduler = new TaskScheduler<>(executor, this, 1);
        _timeUtils = timeUtils;
        _inactiveOperationQueue = new LinkedList<>();

        _failedRetryOperationQueue = taskType.isRetryNonTerminalFailuresEnabled() ? new LinkedList<OperationTaskQueueItem>() : null;
    }

    @Override
    public synchronized boolean add( final OperationTaskQueueItem task )
    {
        return _inactiveOperationQueue.add(task);
    }

    @Override
    public synchronized OperationTaskQueueItem poll()
    {
        return _inactiveOperationQueue.isEmpty() ? null : _inactiveOperationQueue.removeFirst();
    }

    public void pause()
    {
        _scheduler.pause();
    }

    public void resume()
    {
        _scheduler.resume();
    }

    /**
     * If key already exists we refuse the new request
     * 
     * @param createOperationImmediately
     *            Only true if an immediate response is required (because the
     *            operation has not been completed by a previous request).
     */
    public Operation requestOperation( final Object key, final OperationCreator creator, final boolean createOperationImmediately )
    {
        DpsLog.v(DpsLogCategory.OPERATIONS, "Requested operation. immediate=%b, %s:\"%s\"", createOperationImmediately, _taskType, creator.getStringForLogging());

        OperationTaskQueueItem queueItem;
        // One-slot holder so the removal handler, built before the item exists, can later check
        // that the map entry for its key is still its own item and skip cleanup otherwise.
        final OperationTaskQueueItem[] ownItem = new OperationTaskQueueItem[1];

        synchronized (this)
        {
            if (_pendingOperations.containsKey(key))
            {
                DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item is pending. Not creating a new one. %s:\"%s\"", _taskType, creator.getStringForLogging());
                // Without the immediate flag a duplicate request just returns null; with it the
                // caller gets the existing item's operation, created now if it was not yet.
                final OperationTaskQueueItem immediateItem = createOperationImmediately ? _pendingOperations.get(key) : null;
                // Taking the item off the inactive list keeps poll from handing it to the
                // scheduler after the caller already has its operation.
                if (immediateItem != null && _inactiveOperationQueue.remove(immediateItem))
                {
                    DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item has not been started. Removing item from inactive queue before we return an immediate operation. %s:\"%s\"", _taskType,
                            creator.getStringForLogging());
                }
                return ( immediateItem == null ) ? null : immediateItem.getOperation();
            }

            if (isOperationBeingThrottled(key))
            {
                // Remaining time is the window minus the time since start, truncated to whole
                // seconds: with a 10 s window and a start 3 s ago, 10000000000 - 3000000000 =
                // 7000000000 ns, which logs as 7.
                long remainingDuration = _taskType.getThrottleDurationNs() - ( _timeUtils.getElapsedRealtimeNanos() - _throttledObjects.get(key).startTimeNs );
                remainingDuration = ( remainingDuration == 0 ) ? 0 : remainingDuration / 1000000000;
                DpsLog.v(DpsLogCategory.OPERATIONS, "Ignoring Operation request. Operation is being throttled for %d more seconds. %s:\"%s\"", remainingDuration, _taskType,
                        creator.getStringForLogging());
                return null;
            }

            // This handler runs when the item's operation is removed, or directly with null when
            // the creator returned no operation.
            queueItem = new OperationTaskQueueItem(key, creator, new Signal.Handler<Operation>()
            {
                @Override
                public void onDispatch( final Operation operation )
                {
                    // Non-completed ends such as FAILED drop the throttle entry so the key can be
                    // requested again at once; COMPLETED and null outcomes keep it, so the window
                    // still holds.
                    if (operation != null && operation.getState() != OperationState.COMPLETED)
                    {
                        final OperationState finalState = operation.getState();
                        synchronized (OperationTaskQueue.this)
                        {
                            // Skips the cleanup for a key that was already cancelled or now
                            // belongs to a newer item.
                            if (_pendingOperations.containsKey(key) && _pendingOperations.get(key) == ownItem[0])
                            {
                                final OperationTaskQueueItem queueItem = _pendingOperations.remove(key);
                                if (queueItem != null)
                                {
                                    _inactiveOperationQueue.remove(queueItem);
                                    if (finalState == OperationState.FAILED && _taskType.isRetryNonTerminalFailuresEnabled())
                                    {
                                        _failedRetryOperationQueue.add(queueItem);
                                    }
                                }
                                if (_isThrottlingEnabled)
                                {
                                    _throttledQueue.remove(queueItem);
                                    _throttledObjects.remove(key);
                                }
                            }
                            DpsLog.v(DpsLogCategory.OPERATIONS, "Operation completed with status %s. %s:\"%s\"", finalState, _taskType, creator.getStringForLogging());
                        }
                    }
                    else
                    {
                        synchronized (OperationTaskQueue.this)
                        {
                            if (_pendingOperations.get(key) == ownItem[0])
                            {
                                _pendingOperations.remove(key);
                            }
                            DpsLog.v(DpsLogCategory.OPERATIONS, "Completed operation. %s:\"%s\"", _taskType, creator.getStringForLogging());
                        }
                    }
                }
            }, _timeUtils)
            {
                // Called once the item records its start time; PriorityQueue does not reorder an
                // element whose key changed, so the item is removed and offered again to sort by
                // its new start.
                @Override
                void onStartTimeChanged()
                {
                    if (_isThrottlingEnabled)
                    {
                        synchronized (OperationTaskQueue.this)
                        {
                            _throttledQueue.remove(this);
                            _throttledQueue.offer(this);
                        }
                    }
                }
            };
            ownItem[0] = queueItem;
            _pendingOperations.put(key, queueItem);

            // New items enter unstarted (start -1), so they sort last and cleanupThrottleQueue
            // cannot expire them before they start.
            if (_isThrottlingEnabled)
            {
                _throttledQueue.offer(queueItem);
                _throttledObjects.put(key, queueItem);
            }

        }
        // Runs outside the lock: an immediate request creates the operation on the caller's thread
        // and returns it without scheduling; otherwise the item is scheduled and null is returned.
        if (createOperationImmediately)
        {
            return queueItem.getOperation();
        }
        else
        {
            _scheduler.schedule(queueItem);
            return null;
        }
    }

    /**
     * Removes the key from the pending map, inactive list and retry list, so a later removal
     * callback for this item finds no matching entry and changes nothing. A started item keeps its
     * throttle entry for the rest of its window.
     */
    public synchronized void cancelOperation( final Object key )
    {
        if (_pendingOperations.containsKey(key))
        {
            final OperationTaskQueueItem po = _pendingOperations.remove(key);
            if (po != null)
            {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Cancelling operation request for %s:\"%s\"", _taskType, po.builder.getStringForLogging());
                _inactiveOperationQueue.remove(po);
                if (_taskType.isRetryNonTerminalFailuresEnabled())
                {
                    _failedRetryOperationQueue.remove(po);
                }
                if (_isThrottlingEnabled && po.startTimeNs == -1)
                {
                    _throttledQueue.remove(po);
                    _throttledObjects.remove(key);
                }
            }
        }
    }

    /**
     * Checks to see if there are any operations being throttled and if the
     * operation corresponding to a given key is part of the throttled set;
     * 
     * @param key
     *            - the key that identifies the operation to check
     * @return true if the operation could be throttled.
     */
    private synchronized boolean isOperationBeingThrottled( final Object key )
    {
        if (_isThrottlingEnabled)
        {
            cleanupThrottleQueue();
            return _throttledObjects.containsKey(key);
        }
        else
        {
            return false;
        }
    }

    /**
     * Drops entries from the head while their window has passed, stopping at the first one still
     * inside it or not yet started.
     */
    private synchronized void cleanupThrottleQueue()
    {
        while (!_throttledQueue.isEmpty())
        {
            final OperationTaskQueueItem por = _throttledQueue.peek();
            if (por.startTimeNs == -1)
            {
                // Items that have not started sort last, so nothing further can expire.
                break;
            }

            final long delta = _timeUtils.getElapsedRealtimeNanos() - por.startTimeNs;
            // Strictly greater, so a delta equal to the duration still throttles; with
            // CARD_PREFETCH's 70 s, a start 70.5 s ago is released, while one 69 s ago stops the
            // scan.
            if (delta > _taskType.getThrottleDurationNs())
            {
                DpsLog.v(DpsLogCategory.OPERATIONS, "Duration since last operation %d is greater than throttle duration %d. No longer preventing operation %s:\"%s\"", delta,
                        _taskType.getThrottleDurationNs(), _taskType, por.builder.getStringForLogging());
                _throttledQueue.poll();
                _throttledObjects.remove(por.key);
            }
            else
            {
                break;
            }
        }
    }

    public OperationTaskType getOperationTaskType()
    {
        return _taskType;
    }

    /**
     * The snapshot is taken under the lock and requests are made outside it, because
     * requestOperation takes the lock itself and may reach the scheduler. A key that became
     * pending meanwhile is refused, and that item is dropped.
     */
    void retryFailedOperationsIfNecessary()
    {
        if (_taskType.isRetryNonTerminalFailuresEnabled())
        {
            final LinkedList<OperationTaskQueueItem> operations;
            synchronized (this)
            {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Retrying %d operations of type %s", _failedRetryOperationQueue.size(), _taskType);
                // Request previously failed operations again with their original arguments.
                operations = new LinkedList<>(_failedRetryOperationQueue);
                _failedRetryOperationQueue.clear();
            }
            for (final OperationTaskQueueItem po : operations)
            {
                requestOperation(po.key, po.builder, false);
            }
        }
    }
}
