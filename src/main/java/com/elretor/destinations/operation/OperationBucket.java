package com.elretor.destinations.operation;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

/**
 * Submits the operations of all items from getItems() in order and lets them run side by side,
 * then waits for every one of them. The bucket fails with the first failed child's throwable once
 * all children are done. Pause, resume and cancel are passed on to the running children.
 */
public abstract class OperationBucket extends Operation<OperationProgress> {

	//============================================================================================================
	// OperationBucketItem
	//------------------------------------------------------------------------------------------------------------

	public abstract class OperationBucketItem {
		public abstract boolean needsToPerformOperation();

		/**
		 * Creates and starts the item's operation.
		 *
		 * @return the started operation, or null if nothing was started.
		 */
		public abstract Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception;
	}

	//============================================================================================================
	// Members
	//------------------------------------------------------------------------------------------------------------

	/**
	 * Children submitted and not yet finished. Guarded by this.
	 */
	private final List<Operation<OperationProgress>> _currentOperations = new ArrayList<Operation<OperationProgress>>();

	/**
	 * Keyed by owner with weak keys, as in OperationList. Every access holds this map's lock.
	 */
	private final WeakHashMap<Object, OperationChildItemListener<OperationProgress>> _listeners = new WeakHashMap<Object, OperationChildItemListener<OperationProgress>>();

	private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> data) {
			OperationState state = data.getState();
			synchronized (_listeners) {
				for (OperationChildItemListener<OperationProgress> l : _listeners.values()) {
					l.onOperationChildItemStateChange(data, state);
				}
			}
		}
	};

	/**
	 * Adds the children's file progress into this bucket's progress when getInitialDownloadProgress
	 * gave one.
	 */
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener = new FileListDownloadOperation.DownloadTaskProgressListener() {
		@Override
		public void onTaskProgressChanged(Operation<OperationProgress> operation, File file, long bytesDownloaded) {
			OperationProgress progress = _progress;
			if (progress instanceof FileListDownloadProgress) {
				synchronized (progress) {
					((FileListDownloadProgress) progress).setBytesDownloaded(file, bytesDownloaded);
				}
				updateProgress(progress);
			}
		}
	};

	//============================================================================================================
	// OperationBucket -- Constructors
	//------------------------------------------------------------------------------------------------------------

	public OperationBucket() {
		super(false);
		_isPausable = true;
		_isCancelable = true;
	}

	//============================================================================================================
	// OperationBucket -- Protected Methods
	//------------------------------------------------------------------------------------------------------------

	protected abstract OperationBucketItem[] getItems();

	/**
	 * @return the progress to start from, or null to report none.
	 */
	protected abstract FileListDownloadProgress getInitialDownloadProgress();

	protected abstract void onOperationSuccess();

	protected abstract void onOperationFailure();

	//============================================================================================================
	// OperationBucket -- Public Methods
	//------------------------------------------------------------------------------------------------------------

	public void addOperationChildItemListener(Object owner, OperationChildItemListener<OperationProgress> listener) {
		synchronized (_listeners) {
			_listeners.put(owner, listener);
		}
		// The new listener gets the running children's current states at once.
		List<Operation<OperationProgress>> operations;
		synchronized (this) {
			operations = new ArrayList<Operation<OperationProgress>>(_currentOperations);
		}
		for (Operation<OperationProgress> operation : operations) {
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
		if (result = super.cancel()) {
			for (Operation<OperationProgress> operation : getCurrentOperations()) {
				operation.cancel();
			}
		}
		return result;
	}

	@Override
	public boolean pause() {
		boolean result;
		if (result = super.pause()) {
			for (Operation<OperationProgress> operation : getCurrentOperations()) {
				operation.pause();
			}
		}
		return result;
	}

	@Override
	public boolean resume() {
		boolean result;
		if (result = super.resume()) {
			for (Operation<OperationProgress> operation : getCurrentOperations()) {
				operation.resume();
			}
		}
		return result;
	}

	@Override
	protected void doWork() throws Throwable {
		FileListDownloadProgress initialProgress = getInitialDownloadProgress();
		if (initialProgress != null) {
			updateProgress(initialProgress);
		}

		List<Operation<OperationProgress>> submitted = new ArrayList<Operation<OperationProgress>>();
		try {
			for (OperationBucketItem item : getItems()) {
				// Items are asked one by one, in order, just before their operation is submitted.
				if (item == null || !item.needsToPerformOperation()) {
					continue;
				}
				checkForInterruption();
				@SuppressWarnings("unchecked")
				Operation<OperationProgress> op = item.submitOperation(_progressListener);
				if (op == null) {
					continue;
				}
				// Checked again under the lock that cancel uses to reach the children, so a cancel
				// arriving during submitOperation cannot miss the new child. A pause that came
				// meanwhile pauses it too, and the wait below lets resume reach it.
				synchronized (this) {
					_currentOperations.add(op);
					if (getState() == OperationState.PAUSED) {
						op.pause();
					}
					try {
						checkForInterruption();
					} catch (CancellationException ex) {
						op.cancel();
						throw ex;
					}
				}
				submitted.add(op);
				op.getStateChangeSignal().add(_stateChangeHandler);
				_stateChangeHandler.onDispatch(op);
			}
		} catch (Throwable t) {
			// Children already running are not left behind by a bucket that stops here.
			for (Operation<OperationProgress> op : submitted) {
				op.cancel();
			}
			waitForAll(submitted);
			if (!(t instanceof CancellationException)) {
				onOperationFailure();
			}
			throw t;
		}

		Operation<OperationProgress> failed = waitForAll(submitted);

		if (getState() == OperationState.CANCELLED) {
			throw new CancellationException("Operation cancelled: " + this);
		}
		if (failed != null) {
			onOperationFailure();
			Throwable throwable = failed.getThrowable();
			if (throwable != null) {
				throw throwable;
			}
			DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", failed);
			setState(OperationState.FAILED);
		} else {
			onOperationSuccess();
		}
	}

	//============================================================================================================
	// OperationBucket -- Private Methods
	//------------------------------------------------------------------------------------------------------------

	private List<Operation<OperationProgress>> getCurrentOperations() {
		synchronized (this) {
			return new ArrayList<Operation<OperationProgress>>(_currentOperations);
		}
	}

	/**
	 * Waits for every given child to complete.
	 *
	 * @return the first child, in submission order, that FAILED, or null.
	 */
	private Operation<OperationProgress> waitForAll(List<Operation<OperationProgress>> operations) throws Exception {
		Operation<OperationProgress> failed = null;
		for (Operation<OperationProgress> op : operations) {
			op.waitForCompletion();
			op.getStateChangeSignal().remove(_stateChangeHandler);
			synchronized (this) {
				_currentOperations.remove(op);
			}
			if (failed == null && op.getState() == OperationState.FAILED) {
				failed = op;
			}
		}
		return failed;
	}
}
