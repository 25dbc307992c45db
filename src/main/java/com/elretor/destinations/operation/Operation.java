package com.elretor.destinations.operation;

import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.operation.exceptions.OperationException;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Base of every unit of background work. An operation runs its doWork once, on an executor thread
 * (start, resume) or on the caller's thread (run), and moves through OperationState:
 * INITIALIZED -> ACTIVE (<-> PAUSED) -> COMPLETED, FAILED or CANCELLED. The work-done signal fires
 * when doWork has returned or thrown, then triggerCompletion releases the owner and the
 * OperationManager, wakes waitForCompletion and fires the removed signal, exactly once.
 *
 * State is changed under this operation's monitor; signals are dispatched outside it.
 * checkForInterruption waits on the same monitor while PAUSED, so subclasses may call it while
 * holding synchronized(this).
 */
public abstract class Operation<T> implements Runnable {

    //============================================================================================================
    // DoubleStartException
    //------------------------------------------------------------------------------------------------------------

    /**
     * Thrown by start when the operation was already started or has already run.
     */
    public static class DoubleStartException extends Exception {
        private static final long serialVersionUID = 1L;

        public DoubleStartException(String message) {
            super(message);
        }
    }

    //============================================================================================================
    // Members
    //------------------------------------------------------------------------------------------------------------

    @Inject
    protected OperationManager _operationManager;

    @Inject
    SignalFactory _signalFactory;

    /**
     * The executor of start() and of resume() on an operation that was never started.
     */
    @Inject
    BackgroundExecutor _backgroundExecutor;

    /**
     * Subclasses set these after the base constructor; both start false.
     */
    protected boolean _isPausable = false;
    protected boolean _isCancelable = false;

    /**
     * The value last given to updateProgress.
     */
    protected T _progress = null;

    /**
     * The owner's modification key, handed over when a state-changing operation registers with its
     * owner.
     */
    protected ModificationKey _key = null;

    protected OperationOwner _owner = null;

    private final boolean _isStateChanging;

    private volatile String _id = null;
    private volatile OperationState _state = OperationState.INITIALIZED;
    private volatile Throwable _throwable = null;

    /**
     * start, resume or run was called. Guarded by this.
     */
    private boolean _startRequested = false;
    /**
     * run (or cancel of an operation that was not running) took over the single pass through the
     * completion. Guarded by this.
     */
    private boolean _workerClaimed = false;
    /**
     * triggerCompletion ran. Guarded by this.
     */
    private boolean _completionTriggered = false;
    /**
     * triggerCompletion told the owner, which then freed its state-changing slot. Guarded by this.
     */
    private boolean _ownerReleased = false;
    /**
     * The owner accepted this operation. Guarded by this.
     */
    private boolean _registeredWithOwner = false;

    private final CountDownLatch _completionLatch = new CountDownLatch(1);

    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;

    //============================================================================================================
    // Constructors
    //------------------------------------------------------------------------------------------------------------

    /**
     * @param isStateChanging whether the operation changes its owner's state. The owner lets only
     *                        one such operation in at a time and gives it the modification key.
     */
    public Operation(boolean isStateChanging) {
        _isStateChanging = isStateChanging;
    }

    /**
     * Called by OperationFactory after injection and before setOwner: creates the signals and
     * registers with the OperationManager, which assigns the id.
     */
    public void postConstruct() {
        _stateChangeSignal = _signalFactory.createSignal();
        _progressSignal = _signalFactory.createSignal();
        _workDoneSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
        _operationManager.registerOperation(this);
    }

    //============================================================================================================
    // Protected Methods
    //------------------------------------------------------------------------------------------------------------

    protected abstract void doWork() throws Throwable;

    /**
     * Appended to the worker thread's name while doWork runs.
     */
    protected String getThreadDescription() {
        return _id;
    }

    /**
     * Blocks while the operation is PAUSED and throws CancellationException once it is CANCELLED.
     * The wait releases this operation's monitor.
     */
    protected void checkForInterruption() throws InterruptedException {
        synchronized (this) {
            while (_state == OperationState.PAUSED) {
                wait();
            }
            if (_state == OperationState.CANCELLED) {
                throw new CancellationException("Operation cancelled: " + this);
            }
        }
    }

    protected void updateProgress(T progress) {
        _progress = progress;
        _progressSignal.dispatch(this);
    }

    protected void setState(OperationState state) {
        setState(state, null);
    }

    /**
     * Sets the state and keeps the first throwable given. The state-change signal fires when the
     * state changed.
     */
    protected void setState(OperationState state, Throwable throwable) {
        boolean changed;
        synchronized (this) {
            if (throwable != null && _throwable == null) {
                _throwable = throwable;
            }
            changed = _state != state;
            _state = state;
            notifyAll();
        }
        if (changed) {
            DpsLog.v(DpsLogCategory.OPERATIONS, "Operation state changed to %s: %s", state, this);
            _stateChangeSignal.dispatch(this);
        }
    }

    /**
     * Ends the operation: an ACTIVE or PAUSED operation becomes COMPLETED (FAILED and CANCELLED
     * stay), the owner and the OperationManager let it go, waitForCompletion returns and the
     * removed signal fires.
     *
     * @throws OperationException with DOUBLE_COMPLETION when called a second time.
     */
    protected void triggerCompletion() throws OperationException {
        boolean changed = false;
        synchronized (this) {
            if (_completionTriggered) {
                throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "Operation already completed: " + this);
            }
            _completionTriggered = true;
            if (_state == OperationState.ACTIVE || _state == OperationState.PAUSED) {
                _state = OperationState.COMPLETED;
                changed = true;
            }
            notifyAll();
        }
        if (changed) {
            _stateChangeSignal.dispatch(this);
        }
        DpsLog.v(DpsLogCategory.OPERATIONS, "Operation finished: %s", this);

        OperationOwner owner;
        synchronized (this) {
            owner = _owner;
        }
        if (owner != null) {
            owner.operationComplete(this);
        }
        synchronized (this) {
            _ownerReleased = true;
        }
        _operationManager.operationComplete(this);

        _completionLatch.countDown();
        _removedSignal.dispatch(this);
    }

    //============================================================================================================
    // Package Methods
    //------------------------------------------------------------------------------------------------------------

    void setId(String id) {
        _id = id;
    }

    void provideKey(ModificationKey key) {
        _key = key;
    }

    //============================================================================================================
    // Public Methods
    //------------------------------------------------------------------------------------------------------------

    public void setOwner(OperationOwner owner) {
        setOwner(owner, false);
    }

    /**
     * @param registerImmediately true registers with the owner now, so the owner lists the
     *                            operation (and a state-changing one gets the key) before it runs.
     *                            Otherwise, and when the owner refuses now, registration happens
     *                            when the operation runs.
     */
    public void setOwner(OperationOwner owner, boolean registerImmediately) {
        synchronized (this) {
            _owner = owner;
        }
        if (registerImmediately) {
            try {
                registerWithOwner();
            } catch (IllegalArgumentException e) {
                DpsLog.w(DpsLogCategory.OPERATIONS, e, "Owner refused the operation for now: %s", this);
            }
        }
    }

    public void start() throws DoubleStartException {
        start(_backgroundExecutor);
    }

    public void start(BackgroundExecutor executor) throws DoubleStartException {
        synchronized (this) {
            if (_startRequested) {
                throw new DoubleStartException("Operation already started: " + this);
            }
            _startRequested = true;
        }
        executor.execute(this);
    }

    /**
     * Does the work on the calling thread. Returns at once when the operation already ran, is
     * running or was finished before it ran.
     */
    @Override
    public void run() {
        boolean becameActive = false;
        synchronized (this) {
            if (_workerClaimed) {
                return;
            }
            _workerClaimed = true;
            _startRequested = true;
            if (_state == OperationState.INITIALIZED) {
                _state = OperationState.ACTIVE;
                becameActive = true;
            }
        }

        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        thread.setName(threadName + " " + getClass().getSimpleName() + ":" + getThreadDescription());
        try {
            if (becameActive) {
                DpsLog.v(DpsLogCategory.OPERATIONS, "Operation started: %s", this);
                _stateChangeSignal.dispatch(this);
            }

            if (!isDone()) {
                try {
                    registerWithOwnerWhenFree();
                    checkForInterruption();
                    doWork();
                } catch (Throwable t) {
                    onWorkThrowable(t);
                }
            }

            _workDoneSignal.dispatch(this);

            try {
                triggerCompletion();
            } catch (OperationException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Completion failed: %s", this);
            }
        } finally {
            thread.setName(threadName);
        }
    }

    /**
     * Cancels a cancelable operation that is not done. A running operation stops at its next
     * checkForInterruption; one that is not running is completed at once.
     *
     * @return true if the operation became CANCELLED.
     */
    public boolean cancel() {
        boolean completeNow;
        synchronized (this) {
            if (!_isCancelable || isDone()) {
                return false;
            }
            _state = OperationState.CANCELLED;
            completeNow = !_workerClaimed;
            _workerClaimed = true;
            notifyAll();
        }
        DpsLog.v(DpsLogCategory.OPERATIONS, "Operation cancelled: %s", this);
        _stateChangeSignal.dispatch(this);

        if (completeNow) {
            try {
                triggerCompletion();
            } catch (OperationException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Completion failed: %s", this);
            }
        }
        return true;
    }

    /**
     * Pauses a pausable operation that is ACTIVE or has not run yet. Its work blocks at the next
     * checkForInterruption until resume.
     *
     * @return true if the operation became PAUSED.
     */
    public boolean pause() {
        synchronized (this) {
            if (!_isPausable || (_state != OperationState.ACTIVE && _state != OperationState.INITIALIZED)) {
                return false;
            }
            _state = OperationState.PAUSED;
        }
        DpsLog.v(DpsLogCategory.OPERATIONS, "Operation paused: %s", this);
        _stateChangeSignal.dispatch(this);
        return true;
    }

    /**
     * Makes a PAUSED operation ACTIVE again, and starts an operation that was never started.
     *
     * @return true if the operation was resumed or started.
     */
    public boolean resume() {
        boolean resumed = false;
        boolean startNow = false;
        synchronized (this) {
            if (isDone()) {
                return false;
            }
            if (_state == OperationState.PAUSED) {
                _state = OperationState.ACTIVE;
                resumed = true;
                notifyAll();
            }
            if (!_startRequested) {
                _startRequested = true;
                startNow = true;
            }
        }
        if (resumed) {
            DpsLog.v(DpsLogCategory.OPERATIONS, "Operation resumed: %s", this);
            _stateChangeSignal.dispatch(this);
        }
        if (startNow) {
            _backgroundExecutor.execute(this);
        }
        return resumed || startNow;
    }

    /**
     * Blocks until triggerCompletion has run.
     *
     * @throws OperationException with INVALID_OPERATION_STATE when the operation was never started.
     */
    public void waitForCompletion() throws InterruptedException, OperationException {
        synchronized (this) {
            if (!_startRequested && !_workerClaimed) {
                throw new OperationException(ViewerExceptionCode.INVALID_OPERATION_STATE, "Operation was never started: " + this);
            }
        }
        _completionLatch.await();
    }

    public String getId() {
        return _id;
    }

    public OperationState getState() {
        return _state;
    }

    public Throwable getThrowable() {
        return _throwable;
    }

    public T getProgress() {
        return _progress;
    }

    public boolean isStateChanging() {
        return _isStateChanging;
    }

    public boolean isActive() {
        return _state == OperationState.ACTIVE;
    }

    /**
     * Whether the operation was started and has not yet told its owner that it completed.
     */
    synchronized boolean isPending() {
        return (_startRequested || _workerClaimed) && !_ownerReleased;
    }

    public boolean isDone() {
        OperationState state = _state;
        return state == OperationState.COMPLETED || state == OperationState.FAILED || state == OperationState.CANCELLED;
    }

    public Signal<Operation<T>> getStateChangeSignal() {
        return _stateChangeSignal;
    }

    public Signal<Operation<T>> getProgressSignal() {
        return _progressSignal;
    }

    /**
     * Fires once doWork has returned or thrown, before the operation completes.
     */
    public Signal<Operation<T>> getWorkDoneSignal() {
        return _workDoneSignal;
    }

    /**
     * Fires once per operation, after it is done and released.
     */
    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + _id + ", state=" + _state + "]";
    }

    //============================================================================================================
    // Private Methods
    //------------------------------------------------------------------------------------------------------------

    /**
     * Registers with the owner once. The owner may refuse a second state-changing operation with
     * IllegalArgumentException.
     */
    private void registerWithOwner() {
        OperationOwner owner;
        synchronized (this) {
            if (_registeredWithOwner || _owner == null) {
                return;
            }
            owner = _owner;
        }
        owner.registerOperation(this);
        synchronized (this) {
            _registeredWithOwner = true;
        }
    }

    /**
     * Registers with the owner before the work. While another started operation holds the owner's
     * state-changing slot (for example a sibling in a parallel bucket, running or still queued),
     * waits for it to finish instead of failing; a slot held by an operation that was never
     * started still refuses.
     */
    private void registerWithOwnerWhenFree() throws InterruptedException {
        while (true) {
            try {
                registerWithOwner();
                return;
            } catch (IllegalArgumentException e) {
                Operation<?> current = _owner.getCurrentStateChangingOperation();
                if (current != null && (current == this || !current.isPending())) {
                    throw e;
                }
                checkForInterruption();
                Thread.sleep(10);
            }
        }
    }

    /**
     * A throwable from the work fails the operation unless it was cancelled; a state already set
     * to FAILED keeps its throwable.
     */
    private void onWorkThrowable(Throwable t) {
        boolean changed = false;
        synchronized (this) {
            if (_state == OperationState.CANCELLED) {
                DpsLog.v(DpsLogCategory.OPERATIONS, "Cancelled operation stopped: %s", this);
                return;
            }
            if (_throwable == null) {
                _throwable = t;
            }
            if (_state != OperationState.FAILED) {
                _state = OperationState.FAILED;
                changed = true;
            }
            notifyAll();
        }
        DpsLog.w(DpsLogCategory.OPERATIONS, t, "Operation failed: %s", this);
        if (changed) {
            _stateChangeSignal.dispatch(this);
        }
    }
}
