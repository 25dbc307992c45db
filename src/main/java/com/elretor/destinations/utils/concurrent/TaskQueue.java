/*
 * Minimal add/poll contract that PrioritizedTaskQueue meets through inherited
 * PriorityBlockingQueue methods.
 */
package com.elretor.destinations.utils.concurrent;

public interface TaskQueue<E extends Runnable> {

    boolean add(E e);

    E poll();

}
