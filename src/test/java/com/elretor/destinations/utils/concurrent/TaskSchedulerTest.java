/*
 * Checks TaskScheduler with an executor that only queues runnables. The tests can then count how
 * many tasks were handed over and run them by hand. Each Task logs its priority when it runs.
 */
package com.elretor.destinations.utils.concurrent;

import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {

    private static class Task implements Runnable {
        final int priority;
        final List<Integer> log;

        Task(int priority, List<Integer> log) {
            this.priority = priority;
            this.log = log;
        }

        @Override
        public void run() {
            log.add(priority);
        }
    }

    @Test
    public void runsQueuedWorkHighestPriorityFirstWithinTheLimit() {
        ArrayDeque<Runnable> pending = new ArrayDeque<>();
        List<Integer> ran = new ArrayList<>();
        // Subtracting in reverse sorts higher priorities first.
        Comparator<Runnable> byPriority = (a, b) -> ((Task) b).priority - ((Task) a).priority;
        TaskScheduler<Task> scheduler =
                new TaskScheduler<>(pending::add, new PrioritizedTaskQueue<Task>(4, byPriority), 1);

        // The first task gets the free slot at once, so 2 and 9 wait. The queue then runs 9 before
        // 2, giving [1, 9, 2].
        scheduler.schedule(new Task(1, ran));
        scheduler.schedule(new Task(2, ran));
        scheduler.schedule(new Task(9, ran));
        assertEquals("only one task may run at a time", 1, pending.size());

        while (!pending.isEmpty()) {
            pending.poll().run();
        }
        assertEquals(List.of(1, 9, 2), ran);
    }

    @Test
    public void pausedSchedulerHoldsWorkUntilResumed() {
        ArrayDeque<Runnable> pending = new ArrayDeque<>();
        List<Integer> ran = new ArrayList<>();
        TaskScheduler<Task> scheduler = new TaskScheduler<>(pending::add,
                new PrioritizedTaskQueue<Task>(4, (a, b) -> 0), 2);
        // While paused, nothing reaches the executor, even with two free slots; resume then hands
        // over the held task.
        scheduler.pause();
        scheduler.schedule(new Task(1, ran));
        assertEquals(0, pending.size());
        scheduler.resume();
        assertEquals(1, pending.size());
    }
}
