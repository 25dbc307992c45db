package com.elretor.destinations.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.HorizontalJustification;
import com.elretor.destinations.articlemodel.ScalingBehavior;
import com.elretor.destinations.articlemodel.VerticalJustification;
import com.elretor.destinations.image.RefCountedBitmap;
import com.elretor.destinations.utils.concurrent.PrioritizedTaskScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Base for renderers that produce a RefCountedBitmap on a prioritized scheduler. It keeps at most
 * one pending render task at a time.
 */
public abstract class AbstractRenderer {
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _taskScheduler;
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
    private LoadPriority _loadPriority = null;

    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

    /**
     * setLoadPriority must be called first. While a task is pending, later calls return that same
     * task and do not attach their callback; callers can add one to the returned future.
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }
        ListenableFutureTask<RefCountedBitmap> task;
        if (_renderTask != null) {
            task = _renderTask;
        } else {
            task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                @Override
                public RefCountedBitmap call() throws Exception {
                    return render();
                }
            });
            Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
                // remove our render task from being cached once this callback has been
                // executed. After this point any other calls to renderAsync should re-request a task.
                // otherwise, we would just continue to return the Renderer's completed _renderTask.
                @Override
                public void onFailure(Throwable throwable) {
                    // Cancellation also arrives here, so the cached task is cleared on every
                    // outcome.
                    clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap bitmap) {
                    clearRenderTask();
                }
            });
            if (callback != null) {
                Futures.addCallback(task, callback);
            }
            _taskScheduler.schedule(task, _loadPriority);
            _renderTask = task;
        }

        return task;
    }

    /**
     * Updates the load priority of the render task, rescheduling it if one is pending.
     *
     * @param priority the load priority for the taskScheduler.
     */
    public synchronized void setLoadPriority(LoadPriority priority) {
        if (priority != _loadPriority) {
            if (_renderTask != null) {
                // The pending task is handed to the scheduler again with the new priority. Passing
                // the current priority changes nothing.
                _taskScheduler.schedule(_renderTask, priority);
            }
            _loadPriority = priority;
        }
    }

    public synchronized void cancel() {
        if (_renderTask != null) {
            // A cancelled task still runs its failure callback, but the field is cleared here
            // regardless.
            _renderTask.cancel(true); // interrupt if running
        }
        _renderTask = null;
    }

    /**
     * Releases the resources held for rendering. Does nothing by default.
     */
    public void unload() { }

    /**
     * Synchronized because the callback runs on the task's completion thread while renderAsync and
     * cancel may run elsewhere.
     */
    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

    /**
     * @return true if the renderer supports scaling its viewport; false by default
     */
    public boolean isViewportScalable() { return false; }

    /**
     *
     * @param anchorScale the anchor of the transformation
     * @param scale the scale to apply
     */
    public void setScalingFactor(float anchorScale, float scale) {
    }

    public void setViewport(Rect viewport) {

    }

    public Rect getViewport() {
        return null;
    }

    /**
     * Sets the declared size of the content.
     */
    public void setContentDeclaredSize(Dimension declaredSize) { }

    /**
     * Sets how the content is scaled within its window.
     */
    public void setScalingBehavior(ScalingBehavior scalingBehavior) { }

    /*
    Signals that the window's view size has changed.
    */
    public void setWindowSize(Dimension windowSize) { }

    /*
    Justification settings used to position the content within its container.
     */
    public void setHorizontalJustification(HorizontalJustification horizontalJustification) { }
    public void setVerticalJustification(VerticalJustification verticalJustification) { }
}
