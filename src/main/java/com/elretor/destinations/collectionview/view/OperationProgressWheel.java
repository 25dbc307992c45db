/*
 * A ProgressWheel that shows the progress of one attached Operation and takes colors and opacity
 * from a chrome style descriptor. Progress signals go to an OperationProgressHandler whose
 * overridden hooks supply the operation to read, the posting onto the UI thread, the way a value
 * is applied and whether the wheel is determinate. State-change signals request an update only
 * once the operation is done. setOperation swaps subscriptions and, for a non-null operation, arms
 * a one-shot flag so the first value applied uses setImmediateProgress instead of setProgress.
 */
package com.elretor.destinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeView;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.OperationProgressHandler;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressWheel extends ProgressWheel implements ChromeView {
    @Inject
    ThreadUtils _threadUtils;

    // Set when a new operation is attached, so its first progress is shown without animation
    private AtomicBoolean _needsImmediateProgressUpdate = new AtomicBoolean(false);
    private Operation<OperationProgress> _operation;
    private final OperationProgressHandler _progressChangeHandler = new OperationProgressHandler() {
        @Override
        protected Operation<OperationProgress> getOperation() {
            return _operation;
        }

        @Override
        protected void setProgress(float progress) {
            // getAndSet(false) makes the flag one-shot: only the first value after attaching goes
            // through setImmediateProgress, and every later value through setProgress.
            if(_needsImmediateProgressUpdate.getAndSet(false)) {
                setImmediateProgress(progress);
            } else {
                // Qualified with the outer instance because an unqualified call would resolve to
                // this handler's own setProgress and recurse.
                OperationProgressWheel.this.setProgress(progress);
            }
        }

        @Override
        protected void postRunnable(Runnable runnable) {
            _threadUtils.postOnUiThread(runnable, 0, false);
        }

        @Override
        protected boolean isDeterminate() {
            // Qualified for the same reason: the handler's own isDeterminate would call itself.
            return OperationProgressWheel.this.isDeterminate();
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> signaledObject) {
            // A finished operation requests one last update so the wheel shows its final state.
            if(signaledObject.isDone()) {
                _progressChangeHandler.setNeedsProgressUpdate();
            }
        }
    };

    public OperationProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public synchronized void setOperation(Operation<OperationProgress> operation) {
        if(_operation != null) {
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }

        _operation = operation;

        if(_operation != null) {
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);

            // The flag is set before the update is requested so that update sees it.
            _needsImmediateProgressUpdate.set(true);
            // No update is requested when the operation is cleared to null, unlike
            // OperationProgressBar.
            _progressChangeHandler.setNeedsProgressUpdate();
        }
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        // A null descriptor leaves the style untouched, and each null field keeps its current
        // value.
        if(ccsd != null) {
            if(ccsd.primaryColor != null) {
                super.setBarColor(ccsd.primaryColor);
            }
            if(ccsd.secondaryColor != null) {
                super.setRimColor(ccsd.secondaryColor);
            }
            if(ccsd.primaryOpacity != null) {
                super.setAlpha(ccsd.primaryOpacity);
            }
        }
    }
}
