/*
 * TaskQueue over an unbounded PriorityBlockingQueue: poll yields the task the comparator ranks
 * first, or null when empty, and add grows the heap rather than blocking.
 */
package com.elretor.destinations.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class PrioritizedTaskQueue<T extends Runnable> extends PriorityBlockingQueue<T> implements
        TaskQueue<T> {

    private static final long serialVersionUID = 6380105380615106434L;

    public PrioritizedTaskQueue(int priorityQueueInitialCapacity,
                                Comparator<Runnable> priorityComparator) {
        super(priorityQueueInitialCapacity, priorityComparator);
    }

}
