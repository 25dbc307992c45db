/*
 * Runs a series of child operations one after another on the list's own worker, and forwards
 * cancel, pause and resume to the child that is current. doWork walks getItems, skips null items
 * and items that need no work, and asks each remaining item to submit a child. It records that
 * child in _currentOperation under the list's monitor, subscribes to its state and progress
 * signals, and blocks until it finishes. Child state changes go to listeners kept per owner, and
 * child progress becomes the list's own progress. A failed child runs the item's onFailure hook,
 * and if the item says the failure is terminal, the list ends.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;

import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

public abstract class OperationList extends Operation<OperationProgress> {

	//============================================================================================================
	// OperationListItem
	//------------------------------------------------------------------------------------------------------------

	public abstract class OperationListItem {
		/**
		 * Returning false makes doWork skip the item without submitting anything.
		 */
		public abstract boolean needsToPerformOperation();
		/**
		 * If this returns null, doWork has nothing to wait on and moves to the next item.
		 */
		public abstract Operation<OperationProgress> submitOperation() throws Exception;
		/**
		 * Called only after the child has ended FAILED, and before isFailureTerminal is checked;
		 * by default it does nothing.
		 */
		public void onFailure(Operation op) throws Exception {}
		/**
		 * The default of true stops the list at the first failed child; returning false lets
		 * doWork continue with the next item.
		 */
		public boolean isFailureTerminal() { return true; }
	}

	//============================================================================================================
	// Members
	//------------------------------------------------------------------------------------------------------------

	private Operation<OperationProgress> _currentOperation =  null;
	/**
	 * The weak keys let an entry drop out once its owner is otherwise unreachable; access is
	 * guarded by locking the map itself.
	 */
	private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();

	private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> data) {
			// The state is read once, so every listener in this pass sees the same value; the loop
			// runs under the map lock so add and remove cannot change the map mid-iteration.
			OperationState state = data.getState();
			synchronized (_listeners) {
				for (OperationChildItemListener l : _listeners.values()) {
					l.onOperationChildItemStateChange(data, state);
				}
			}
		}
	};

	private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> data) {
			// doWork dispatches null after a child finishes, so the list's progress is set from no
			// child at all.
			OperationProgress progress = data == null ? null : data.getProgress();
			updateProgress(progress);
		}
	};

	//============================================================================================================
	// OperationList -- Constructors
	//------------------------------------------------------------------------------------------------------------

	public OperationList() {
		super(false);
		_isPausable = true;
		_isCancelable = true;
	}

	//============================================================================================================
	// OperationList -- Protected Methods
	//------------------------------------------------------------------------------------------------------------

	protected abstract OperationListItem[] getItems();

	//============================================================================================================
	// OperationList -- Public Methods
	//------------------------------------------------------------------------------------------------------------

	public void addOperationChildItemListener(Object owner, OperationChildItemListener listener) {
		// After registering, the listener is sent the current child's state at once, so a late
		// listener starts in step; it is called outside both locks.
		synchronized (_listeners) {
			_listeners.put(owner, listener);
		}
		Operation<OperationProgress> operation;
		synchronized (this) {
			operation = _currentOperation;
		}
		if (operation != null) {
			listener.onOperationChildItemStateChange(operation, operation.getState());
		}
	}

	public void removeOperationChildItemListener(Object owner) {
		synchronized (_listeners) {
			_listeners.remove(owner);
		}
	}

    @Override
    public boolean cancel() {
        boolean result;
        // The cancel is forwarded only if the base class accepted it, and under the monitor that
        // pairs with the re-check in doWork.
        if (result = super.cancel()) {
            synchronized (this) {
                if (_currentOperation != null) {
                    _currentOperation.cancel();
                }
            }
        }
        return result;
    }

	@Override
	public boolean pause() {
		boolean result;
		if (result = super.pause()) {
			synchronized (this) {
				if (_currentOperation != null) {
					_currentOperation.pause();
				}
			}
		}
		return result;
	}

	@Override
	public boolean resume() {
		boolean result;
		if (result = super.resume()) {
			synchronized (this) {
				if (_currentOperation != null) {
					_currentOperation.resume();
				}
			}
		}
		return result;
	}

	@Override
	public void doWork() throws Throwable {
		// getItems is called once per run, and items are processed in array order.
		for (OperationListItem item : getItems()) {
			if (item == null || !item.needsToPerformOperation()) {
				continue;
			}
			// A list cancelled between items stops here, before another child is submitted.
			checkForInterruption();
			Operation<OperationProgress> op = item.submitOperation();
			// Interruption is checked again under the same lock that cancel holds, so a cancel
			// arriving after submitOperation cannot miss the new child. Either cancel sees it in
			// _currentOperation, or this check cancels it here. A pause that came meanwhile pauses
			// it too, and the wait below lets resume reach it.
			synchronized (this) {
				_currentOperation = op;
				if (op != null && getState() == OperationState.PAUSED) {
					op.pause();
				}
				try {
					checkForInterruption();
				} catch (CancellationException ex) {
					op.cancel();
					throw ex;
				}
			}
			// Read outside the lock, because doWork is the only code shown that writes
			// _currentOperation.
			if (_currentOperation != null) {
				_currentOperation.getStateChangeSignal().add(_stateChangeHandler);
				// A manual dispatch after subscribing pushes the child's state and progress at the
				// time of subscription, not only its later changes.
				_stateChangeHandler.onDispatch(_currentOperation);
				_currentOperation.getProgressSignal().add(_progressChangeHandler);
				_progressChangeHandler.onDispatch(_currentOperation);
				_currentOperation.waitForCompletion();
				_currentOperation.getStateChangeSignal().remove(_stateChangeHandler);
				_currentOperation.getProgressSignal().remove(_progressChangeHandler);
				// Signals are detached before the reset, so a late progress event from the
				// finished child cannot overwrite it.
				_progressChangeHandler.onDispatch(null);
				if (_currentOperation.getState() == OperationState.FAILED) {
					item.onFailure(_currentOperation);
					if (item.isFailureTerminal()) {
						// A non-null throwable ends doWork with the child's error; without one,
						// the list marks itself FAILED and the break skips all remaining items.
						Throwable throwable = _currentOperation.getThrowable();
						if (throwable != null) {
							throw throwable;
						} else {
							DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", _currentOperation);
							setState(OperationState.FAILED);
							break;
						}
					}
				}
			}
		}
	}
}
