/*
 * Merges bursts of progress signals from an operation into at most one pending update. onDispatch
 * posts the update runnable only if no update is already pending. The runnable clears that flag
 * and then reads the operation's state at that moment, so many signals between two runs lead to
 * one setProgress call. A completed determinate operation shows 1.0 and an active one shows its
 * reported percent. A negative value, from missing progress or an inactive operation, leaves the
 * display unchanged.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.signal.Signal;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OperationProgressHandler implements Signal.Handler<Operation<OperationProgress>>  {

	private final AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

	private final Runnable _updateProgressRunnable = new Runnable() {
		@Override
		public synchronized void run() {
			if (_needsProgressUpdate.getAndSet(false)) {
				Operation<OperationProgress> operation = getOperation();
				if (operation != null) {
					float percent;
					if (operation.getState() == OperationState.COMPLETED && isDeterminate()) {
						percent =  1.0f;
					} else if (operation.isActive()) {
						OperationProgress progress = operation.getProgress();
						percent =  progress == null ? -1 : (float)progress.getProgressPercent();
					} else {
						percent = -1;
					}

                    if (percent == 0) {
                        // No progress reported yet: show the start of the bar
                        setProgress(0f);
                    } else if (percent > 0) {
                        setProgress(percent);
                    }
				}
			}
		}
	};

	@Override
	public void onDispatch(Operation<OperationProgress> operation) {
		if (!_needsProgressUpdate.getAndSet(true)) {
			postRunnable(_updateProgressRunnable);
		}
	}

	public void setNeedsProgressUpdate() {
		_needsProgressUpdate.set(true);
		// The runnable is posted even if one is already queued; the extra run finds the flag
		// cleared and does nothing.
		postRunnable(_updateProgressRunnable);
	}

	protected boolean isDeterminate() {
		return true;
	}

	protected abstract Operation<OperationProgress> getOperation();

	protected abstract void setProgress(float percent);

	protected abstract void postRunnable(Runnable r);

}
