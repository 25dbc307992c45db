/*
 * Runs Runnables on an Executor while capping how many run at once; extra tasks wait in a FIFO
 * queue. Each started task is wrapped in a ListenableFutureTask whose completion listener drops it
 * from the running set and map and then starts the next queued task, so a slot is freed whether
 * the task finishes, fails or is cancelled. Tasks carry an id and event type, so callers can
 * cancel matching queued and running work. The public methods synchronize on the scheduler, which
 * guards the queue, _runningTasks, _runnableToWrapper and _isPaused.
 */
package com.elretor.destinations.content.overlays.binding;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Manages the execution of a set of {@link Runnable} tasks. If a maximum number of simultaneous tasks is exceeded,
 * the rest of the tasks get enqueued.
 */
class OverlayActionTaskScheduler
{
	private final Executor _executor;
	private final int _maxSimultaneousTasks;
	/**
	 * This queue is unbounded, so offer fails only at its Integer.MAX_VALUE capacity.
	 */
	private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
	/**
	 * Holds the original Runnables handed to the executor; its size is what the capacity check
	 * compares with the limit.
	 */
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
	private boolean _isPaused = false;

	/**
	 * Lets cancellation reach the future of a running task. Scheduling the same Runnable again
	 * while it runs replaces its entry, and the set keeps it only once.
	 */
	private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<>();

	/**
	 *
	 * @param executor         The type of executor to use for tasks, such as Executors.newCachedThreadPool().
	 * @param maxSimultaneousTasks Maximum number of simultaneous tasks.
	 */
	public OverlayActionTaskScheduler(final Executor executor, final int maxSimultaneousTasks)
	{
		// A limit of zero or less would queue every task and never start any.
		if (maxSimultaneousTasks < 1)
		{
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	/**
	 * Schedules a new task to be executed immediately if the capacity does not exceed maxSimultaneousTasks.
	 * Otherwise, enqueue the task.
	 */
	public synchronized void schedule(final Runnable task, final String id, final OnEventOverlayBinding.Type event)
	{
		// Example: with a limit of 2 and two tasks running, a third call is queued and starts when
		// one of the two completes.
		if (!hasCapacityToRun() || _isPaused)
		{
			if (!_queue.offer(new QueuedRunnable(task, id, event)))
			{
				DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
			}
		}
		else
		{
			final Wrapper wrapper = wrap(task, id, event);
			// Bookkeeping is done before execute, so a task that completes at once on a direct
			// executor still finds its entries to remove.
			_runnableToWrapper.put(task, wrapper);
			_runningTasks.add(task);
			_executor.execute(wrapper.task);
		}
	}

	/**
	 * Cancels enqueued and running tasks for specific id
	 */
	public synchronized void cancelTasksById(final String id)
	{
		final Iterator<QueuedRunnable> queuedIter = _queue.iterator();
		while (queuedIter.hasNext())
		{
			final QueuedRunnable queuedTask = queuedIter.next();
			// Queued ids must be non-null, since equals is called on them.
			if (queuedTask.id.equals(id))
			{
				queuedIter.remove();
			}
		}

		// Iterates over a copy because matching entries are removed from _runningTasks inside the
		// loop.
		final Iterator<Runnable> runningIter = new ArrayList<Runnable>(_runningTasks).iterator();
		while (runningIter.hasNext())
		{
			final Runnable runningTask = runningIter.next();
			final Wrapper wrapper = _runnableToWrapper.get(runningTask);
			if (wrapper != null && wrapper.id.equals(id))
			{
				// Bookkeeping is removed before cancelling. The cancel fires the listener, whose
				// removal is then a no-op, and it also starts the next queued task.
				_runnableToWrapper.remove(runningTask);
				_runningTasks.remove(runningTask);
				wrapper.cancel();
			}
		}
	}

	/**
	 * Cancels enqueued and running tasks for specific id and event
	 */
	public synchronized void cancelTasksByIdAndEventType(final String id, final OnEventOverlayBinding.Type event)
	{
		final Iterator<QueuedRunnable> queuedIter = _queue.iterator();
		while (queuedIter.hasNext())
		{
			final QueuedRunnable queuedTask = queuedIter.next();
			// Both the id and the event type must match; other events for the same id stay queued.
			if (queuedTask.id.equals(id) && queuedTask.event == event)
			{
				queuedIter.remove();
			}
		}

		final Iterator<Runnable> runningIter = new ArrayList<Runnable>(_runningTasks).iterator();
		while (runningIter.hasNext())
		{
			final Runnable runningTask = runningIter.next();
			final Wrapper wrapper = _runnableToWrapper.get(runningTask);
			if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event)
			{
				_runnableToWrapper.remove(runningTask);
				_runningTasks.remove(runningTask);
				wrapper.cancel();
			}
		}
	}

	/**
	 * Cancels enqueued and running tasks.
	 */
	public synchronized void cancelAll()
	{
		// The queue is cleared first so that listeners fired by each cancel find nothing to start.
		_queue.clear();

		final Iterator<Runnable> runningIter = _runningTasks.iterator();
		while (runningIter.hasNext())
		{
			final Runnable runningTask = runningIter.next();
			Wrapper wrapper = _runnableToWrapper.get(runningTask);
			// Removal goes through the iterator before cancel, because cancel re-enters
			// onTaskComplete, which removes the task from this same set.
			runningIter.remove();
			if (wrapper != null)
			{
				wrapper.cancel();
			}
		}
		// The map is cleared after the loop because the loop looks entries up in it.
		_runnableToWrapper.clear();
	}

	private synchronized boolean hasCapacityToRun()
	{
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	private synchronized void onTaskComplete(Runnable task, final String id)
	{
		_runnableToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}

	private synchronized Wrapper wrap(final Runnable task, final String id, final OnEventOverlayBinding.Type event) {
		// The future yields null on success. With directExecutor, the listener runs on whichever
		// thread completes or cancels it.
		final ListenableFutureTask<Void> listenable = ListenableFutureTask.create(task, null);
		listenable.addListener(new Runnable() {
			@Override
			public void run()
			{
				// Frees the slot and starts the next queued task before any failure is rethrown.
				onTaskComplete(task, id);
				if (!listenable.isCancelled()) {
					// Rethrows the task's exception as UncheckedExecutionException on the
					// completing thread. Cancelled futures are skipped, since getUnchecked would
					// throw CancellationException for them.
					Futures.getUnchecked(listenable);
				}
			}
		}, MoreExecutors.directExecutor());
		return new Wrapper(listenable, id, event);
	}

	/**
	 * Runs the task at the front of the queue, if any.
	 */
	private synchronized void runNextTask()
	{
		// Goes through schedule, which checks capacity again, so a polled task goes back to the
		// queue's tail if no slot is free.
		if (!_isPaused) {
			final QueuedRunnable queuedTask = _queue.poll();
			if (queuedTask != null)
			{
				schedule(queuedTask.runnable, queuedTask.id, queuedTask.event);
			}
		}
	}

	private static final class QueuedRunnable {
		final Runnable runnable;
		final String id;
		final OnEventOverlayBinding.Type event;

		QueuedRunnable(final Runnable runnable, final String id, final OnEventOverlayBinding.Type event)
		{
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}
	}

	/**
	 * Pairs a running future with the id and event type that the cancel methods match on.
	 */
	private static final class Wrapper {
		final ListenableFutureTask<Void> task;
		final String id;
		final OnEventOverlayBinding.Type event;

		Wrapper(final ListenableFutureTask<Void> futureTask, final String id, final OnEventOverlayBinding.Type event)
		{
			this.task = futureTask;
			this.id = id;
			this.event = event;
		}

		void cancel()
		{
			// Passing true interrupts the executing thread if the task has already started.
			task.cancel(true);
		}
	}
}
