package com.elretor.destinations.utils.concurrent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Controls the number of maximum simultaneous runnables to run in an {@link Executor}. If the
 * {@link TaskScheduler} is at capacity, it uses the {@link TaskQueue} to order the Runnables.
 */
public class TaskScheduler<T extends Runnable> {

    private final Set<T> _runningTasks = new LinkedHashSet<T>();
    private final int _maxSimultaneousTasks;
    private final Executor _executor;
    private final TaskQueue<T> _queue;

    private boolean _isPaused = false;

    private Map<T, ListenableFuture<Void>> _taskToWrapper;

    /**
     * @param taskQueue used to order items in priority, when the {@link TaskScheduler} is at
     * capacity.
     */
    public TaskScheduler(Executor executor,
                         TaskQueue<T> taskQueue,
                         int maxSimultaneousTasks) {
        // The map is set before the argument check, but the object is discarded anyway when the
        // check throws.
        _taskToWrapper = new LinkedHashMap<T, ListenableFuture<Void>>();
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _queue = taskQueue;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * Runs the given Runnable if there is not max running runnables. If there are already
     * {@link #_maxSimultaneousTasks} running, or the scheduler is paused,
     * the given Runnable will be enqueued with the {@link TaskQueue}.
     */
    public synchronized void schedule(T task) {
        // Queued tasks are not in _taskToWrapper, so cancel() has no effect on them until they
        // start.
        if (hasCapacityToRun() && !_isPaused) {
            // run task and add to running set
            // must wrap Runnable, so we can call onTaskComplete(task) -- to remove from
            // Map and Set in callback, after the thread pool has finished its work (and assured
            // done-ness with the actual Runnable and capacity in the Map and Set).
            ListenableFutureTask<Void> wrapper = wrap(task);
            // Both records are made before execute() because a direct executor may run and finish
            // the wrapper inside that call, and onTaskComplete must then find them to remove.
            _taskToWrapper.put(task, wrapper);
            _runningTasks.add(task);
            // Called while holding this lock; a pool thread finishing the task blocks in
            // onTaskComplete until schedule returns.
            _executor.execute(wrapper);
        } else {
            // queue the task
            _queue.add(task);
        }
    }

    /**
     * Resumes task processing from the head of the queue.
     */
    public synchronized void resume() {
        if (_isPaused) {
            _isPaused = false;
            // only schedule next task if there is space to run it, until the queue is empty
            while (hasCapacityToRun() && runNextTask()) {
            }
        }
    }

    /**
     * Pauses task processing. Details on the current tasks being processed is still available using
     * {@link #getRunningTasks()}.
     */
    public synchronized void pause() {
        _isPaused = true;
    }

    /**
     * Returns whether task processing is paused.
     *
     * @return true if processing is paused.
     */
    public synchronized boolean isPaused() { return _isPaused; }

    /**
     * Looked up by the original task, not the wrapper. cancel(true) may interrupt the thread, and
     * cancelling completes the future, so onTaskComplete still runs and frees the slot.
     */
    public synchronized void cancel(Runnable runnable) {
        ListenableFuture<Void> task = _taskToWrapper.get(runnable);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Does not cancel the wrappers; when they later finish, onTaskComplete finds nothing to
     * remove.
     */
    public synchronized void clearRunningTasks() {
        for (T task : _runningTasks) {
            _taskToWrapper.remove(task);
        }
        _runningTasks.clear();

        runNextTask();
    }

    /**
     * @return A copy of the current set of running tasks.
     */
    public synchronized Set<T> getRunningTasks() {
        return new LinkedHashSet<>(_runningTasks);
    }

    synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Runs on whichever thread completed the future, because the listener uses directExecutor.
     */
    private synchronized void onTaskComplete(Runnable task) {
        _taskToWrapper.remove(task);
        _runningTasks.remove(task);

        runNextTask();
    }

    private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
        final ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
        wrapper.addListener(new Runnable() {

            @Override
            public void run() {
                onTaskComplete(task);
                if (!wrapper.isCancelled()) {
                    Futures.getUnchecked(wrapper);
                }
            }

        }, MoreExecutors.directExecutor());
        return wrapper;
    }

    /**
     * schedule re-checks capacity, so a polled task is queued again if no slot is free.
     * @return whether a task was taken from the queue
     */
    private synchronized boolean runNextTask() {
        if (!_isPaused) {
            // get next task, if any
            T runnable = _queue.poll();
            if (null != runnable) {
                schedule(runnable);
                return true;
            }
        }
        return false;
    }
}
