/*
 * Registers live operations and dispatches new ones. registerOperation and operationComplete add
 * and remove operations in a map keyed by id under a write lock, and an operation without an id is
 * given one from a UUID prepared ahead of time on the background executor. Requests and cancels go
 * to the OperationTaskQueue for their OperationTaskType, with every queue built in the
 * constructor. While any blocker is registered, queues of low-priority types are paused. Regaining
 * a network connection, or resuming a CollectionActivity, asks every queue to retry failed
 * operations.
 */
package com.elretor.destinations.operation;

import android.app.Activity;
import android.net.NetworkInfo;

import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.collection.SignalingHashMap;
import com.elretor.destinations.utils.ActivityLifecycleService;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.TimeUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager {

    //============================================================================================================
    // Members
    //------------------------------------------------------------------------------------------------------------

    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    /**
     * The write lock guards both _currentOperations and the swap of _uuidRequest, since
     * generateOperationId is called only from inside registerOperation.
     */
    private Lock _writeLock = _lock.writeLock();

    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    /**
     * Always holds the pending task for the next id; each generateOperationId takes its result and
     * starts a new one, so an id is usually ready before it is needed.
     */
    private FutureTask<String> _uuidRequest = null;
    private Callable<String> _uuidCallable = new Callable<String>() {
        @Override
        public String call() throws Exception {
            // An id is "Native-" followed by the 36-character text form of a random UUID.
            return "Native-" + UUID.randomUUID();
        }
    };

    private final BackgroundExecutor _executor;

    /**
     * Filled in the constructor with one queue for every OperationTaskType, so a lookup by any
     * non-null type finds a queue.
     */
    private final Map<OperationTaskType, OperationTaskQueue> _taskQueues = new HashMap<OperationTaskType, OperationTaskQueue>();

    /**
     * Being a set, registering the same blocker twice counts once; guarded by this manager's
     * monitor.
     */
    private final Set<Object> _operationBlockers = new HashSet<Object>();

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            NetworkInfo before = (NetworkInfo) data.getOldValue();
            NetworkInfo after = (NetworkInfo) data.getNewValue();
            // Only a change from no connection, or no network info, to connected triggers a retry;
            // staying connected or losing the connection does not.
            if ((before == null || !before.isConnected()) && after != null && after.isConnected()) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "We're back online. Retrying operations if necessary.");
                retryFailedOperationsIfNecessary();
            }
        }

    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity data) {
			// Resumes of other activities are ignored.
			if (data instanceof CollectionActivity) {
				DpsLog.d(DpsLogCategory.OPERATIONS, "Activity resumed. Retrying operations if necessary.");
				retryFailedOperationsIfNecessary();
			}
		}
    };

    //============================================================================================================
    // Constructors
    //------------------------------------------------------------------------------------------------------------

    @Inject
    public OperationManager(BackgroundExecutor executor, NetworkUtils networkUtils, ActivityLifecycleService activityService, TimeUtils timeUtils) {
        _executor = executor;
        // The first id is prepared at construction, so the first registration usually need not
        // wait for it.
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);
        networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
		activityService.getActivityResumedSignal().add(_activityResumedHandler);
        for (OperationTaskType type : OperationTaskType.values()) {
            _taskQueues.put(type, new OperationTaskQueue(type, executor, timeUtils));
        }
    }

    //============================================================================================================
    // Package Methods
    //------------------------------------------------------------------------------------------------------------

    void registerOperation(Operation<?> operation) {
        _writeLock.lock();
        try {
            // An operation that already has an id keeps it. If generation fails, the error is only
            // logged and the put below still runs with the operation's current id.
            if (operation.getId() == null) {
                try {
                    operation.setId(generateOperationId());
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }
            _currentOperations.put(operation.getId(), operation);
        } finally {
            _writeLock.unlock();
        }
    }

    void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try {
            _currentOperations.remove(operation.getId());
        } finally {
            _writeLock.unlock();
        }
    }

    //============================================================================================================
    // Private Methods
    //------------------------------------------------------------------------------------------------------------

    private String generateOperationId() throws InterruptedException, ExecutionException {
        try {
            // get blocks until the background task has finished. The finally block always
            // schedules a fresh task, even when get throws, so one failed task does not break
            // later ids.
            return _uuidRequest.get();
        } finally {
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }

    //============================================================================================================
    // Public Methods
    //------------------------------------------------------------------------------------------------------------

    public Operation requestOperation(OperationTaskType type, Object key, OperationCreator creator, boolean createOperationImmediately) {
        // For a disabled type, null is returned without touching any queue, so callers must handle
        // null.
        if (!type.isEnabled()) {
            return null;
        }

        OperationTaskQueue queue;
        // The monitor covers only the lookup; the queue's own method runs outside it.
        synchronized (this) {
            queue = _taskQueues.get(type);
        }
        return queue.requestOperation(key, creator, createOperationImmediately);
    }

    public void cancelOperation(OperationTaskType type, Object key) {
        OperationTaskQueue queue;
        synchronized (this) {
            queue = _taskQueues.get(type);
        }
        // Unlike requestOperation, the type's enabled flag is not checked here.
        queue.cancelOperation(key);
    }

    public void registerBlockerOnLowPriorityOperations(Object blocker) {
        synchronized (this) {
            // Only the first blocker, as the set grows from zero to one, pauses the queues. With
            // blockers A and B registered in turn, the queues pause once; removing A leaves them
            // paused, and removing B resumes them.
            if (_operationBlockers.add(blocker) && _operationBlockers.size() == 1) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "We have an operation blocker. Preventing new low-priority operations from being started.");
                for (OperationTaskQueue queue : _taskQueues.values()) {
                    if (queue.getOperationTaskType().isLowPriority()) {
                        queue.pause();
                    }
                }
            }
        }
    }

    public void unregisterBlockerOnLowPriorityOperations(Object blocker) {
        synchronized (this) {
            // The queues resume only when removing a blocker leaves the set empty; removing an
            // unknown blocker changes nothing.
            if (_operationBlockers.remove(blocker) && _operationBlockers.isEmpty()) {
                DpsLog.d(DpsLogCategory.OPERATIONS, "All operation blockers have been removed. No longer preventing low-priority operations from starting.");
                for (OperationTaskQueue queue : _taskQueues.values()) {
                    if (queue.getOperationTaskType().isLowPriority()) {
                        queue.resume();
                    }
                }
            }
        }
    }

    //============================================================================================================
    // Callbacks
    //------------------------------------------------------------------------------------------------------------

	private void retryFailedOperationsIfNecessary() {
        // Runs on whichever thread dispatched the network or activity signal.
        for (OperationTaskQueue queue : _taskQueues.values()) {
            queue.retryFailedOperationsIfNecessary();
        }
	}
}
