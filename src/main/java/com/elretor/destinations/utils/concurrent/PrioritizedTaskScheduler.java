package com.elretor.destinations.utils.concurrent;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A {@link TaskScheduler} whose waiting tasks run highest priority first, by the natural order of
 * their priority keys (a larger key is more important; a null key comes last).
 */
public class PrioritizedTaskScheduler<K extends Comparable<? super K>, T extends Runnable> extends TaskScheduler<T> {

    private static final int INITIAL_QUEUE_CAPACITY = 11;

    /**
     * Priorities of the queued tasks. Read by the queue's comparator, so only changed while the
     * task is out of the queue, and only under this scheduler's lock.
     */
    private final Map<T, K> _priorities;
    private final PrioritizedTaskQueue<T> _queue;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        this(executor, maxSimultaneousTasks, new HashMap<T, K>());
    }

    private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, Map<T, K> priorities) {
        this(executor, maxSimultaneousTasks, priorities, newQueue(priorities));
    }

    private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, Map<T, K> priorities,
                                     PrioritizedTaskQueue<T> queue) {
        super(executor, queue, maxSimultaneousTasks);
        _priorities = priorities;
        _queue = queue;
    }

    /**
     * Runs the task now if there is room, or queues it by priority. A task that is already queued
     * is queued again with the new priority; a task that is already running is left alone.
     */
    public synchronized void schedule(T task, K priority) {
        if (getRunningTasks().contains(task)) {
            return;
        }
        // Out of the queue before its priority changes, so the queue's order stays valid.
        _queue.remove(task);
        _priorities.put(task, priority);
        schedule(task);
        if (!_queue.contains(task)) {
            _priorities.remove(task);
        }
    }

    private static <K extends Comparable<? super K>, T extends Runnable> PrioritizedTaskQueue<T> newQueue(final Map<T, K> priorities) {
        Comparator<Runnable> highestFirst = new Comparator<Runnable>() {
            @Override
            public int compare(Runnable lhs, Runnable rhs) {
                K left = priorities.get(lhs);
                K right = priorities.get(rhs);
                if (left == right) {
                    return 0;
                } else if (left == null) {
                    return 1;
                } else if (right == null) {
                    return -1;
                }
                // The queue polls its smallest element first, so a larger priority must compare
                // as smaller.
                return right.compareTo(left);
            }
        };
        return new PrioritizedTaskQueue<T>(INITIAL_QUEUE_CAPACITY, highestFirst) {
            private static final long serialVersionUID = 1L;

            @Override
            public T poll() {
                T task = super.poll();
                if (task != null) {
                    priorities.remove(task);
                }
                return task;
            }
        };
    }
}
