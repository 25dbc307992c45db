/*
 * A ProgressBar that mirrors the progress of one attached Operation. Its signal handlers never
 * touch the view: they set a flag and post one runnable through ThreadUtils, and that runnable
 * reads the current operation on the UI thread and sets indeterminate mode, visibility and
 * progress. The AtomicBoolean is shared between handlers and runnable, so a burst of signals
 * yields a single pending update. setOperation swaps the subscriptions and forces an update so the
 * bar matches the new operation or hides.
 */
package com.elretor.destinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressBar extends ProgressBar {
    @Inject
    ThreadUtils _threadUtils;

    // Set while an update is pending, so repeated signals post only one UI update
    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);
    private Operation<OperationProgress> _operation;
    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag before reading means a signal that arrives mid-run sets it again
            // and posts a fresh update instead of being lost.
            if(_needsProgressUpdate.getAndSet(false)) {
                // A local copy keeps the null check and later reads on the same object even if
                // setOperation replaces the field meanwhile.
                Operation<OperationProgress> operation = _operation;
                if(operation != null && !operation.isDone()) {
                    OperationProgress operationProgress = operation.getProgress();
                    // Example: a percent of 0.456 gives 45.6, which rounds to 46; a null progress
                    // gives 0.
                    int progressAmount = (operationProgress == null) ? 0 : (int) Math.round(operationProgress.getProgressPercent() * 100.0d);
                    setIndeterminate(progressAmount == 0);
                    // Rounding can hide the bar early: 0.996 becomes 100 and the bar turns
                    // invisible.
                    setVisibility((progressAmount < 100) ? View.VISIBLE : View.INVISIBLE);
                    setProgress(progressAmount);
                } else {
                    // Covers both no operation and a finished one.
                    setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> signaledObject) {
            // Only the first signal since the last run posts; the rest are absorbed by the set
            // flag.
            if(!_needsProgressUpdate.getAndSet(true)) {
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> signaledObject) {
            // Only the done state matters here, so the runnable can hide the bar once the
            // operation finishes.
            if(signaledObject.isDone() && !_needsProgressUpdate.getAndSet(true)) {
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };

    public OperationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public synchronized void setOperation(Operation<OperationProgress> operation) {
        // Detach from the old operation so its signals stop driving this view.
        if(_operation != null) {
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }

        _operation = operation;

        if(_operation != null) {
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);
        }

        // Runs even for null; the handler ignores its argument, so clearing the operation still
        // posts an update that hides the bar.
        _progressChangeHandler.onDispatch(_operation);
    }
}
