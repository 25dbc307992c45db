/*
 * Puts several renderers on one PrioritizedTaskScheduler that allows one running task. Its
 * executor only queues runnables, so the test decides when each one runs. Each render appends its
 * renderer's name, so the final list shows the order the scheduler chose.
 */
package com.elretor.destinations.utils.concurrent;

import static org.junit.Assert.assertEquals;

import com.elretor.destinations.content.AbstractRenderer;
import com.elretor.destinations.content.LoadPriority;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.image.RefCountedBitmap;
import com.google.common.util.concurrent.ListenableFutureTask;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Renderers share one scheduler that runs one render at a time; the waiting renders go most
 * important first, and a renderer's new load priority moves its waiting render.
 */
public class PrioritizedTaskSchedulerTest {

    /**
     * Collects what the scheduler hands to its executor. Running one lets the scheduler hand over
     * the next waiting task, which is why the loop below drains it until it is empty.
     */
    private final ArrayDeque<Runnable> _pending = new ArrayDeque<>();
    private final List<String> _rendered = new ArrayList<>();
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _scheduler =
            new PrioritizedTaskScheduler<>(_pending::add, 1);

    private AbstractRenderer renderer(final String name) {
        return new AbstractRenderer(_scheduler) {
            @Override
            public RefCountedBitmap render() {
                _rendered.add(name);
                return null;
            }
        };
    }

    private static LoadPriority priority(LoadPriority.ContentType type, int subPriority) {
        // All priorities share the NEAR lifecycle state, so only the content type and sub-priority
        // differ.
        return new LoadPriority(type, IContentLifecycle.LifecycleState.NEAR, subPriority);
    }

    @Test
    public void runsTheMostImportantWaitingRenderFirst() {
        AbstractRenderer busy = renderer("busy");
        AbstractRenderer low = renderer("low");
        AbstractRenderer high = renderer("high");
        AbstractRenderer raised = renderer("raised");
        busy.setLoadPriority(priority(LoadPriority.ContentType.TILE_VIEWPORT, 0));
        busy.renderAsync(null);
        low.setLoadPriority(priority(LoadPriority.ContentType.TILE_FOREGROUND, 1));
        low.renderAsync(null);
        high.setLoadPriority(priority(LoadPriority.ContentType.TILE_FOREGROUND, 2));
        high.renderAsync(null);
        raised.setLoadPriority(priority(LoadPriority.ContentType.TILE_BACKGROUND, 9));
        raised.renderAsync(null);
        // busy took the only slot, and the other three wait in the scheduler's queue.
        assertEquals("one render at a time", 1, _pending.size());

        // This change happens while raised is waiting. The expected order puts raised first among
        // the foreground tiles, so its sub-priority 3 outranks 2 and 1 once it is moved.
        raised.setLoadPriority(priority(LoadPriority.ContentType.TILE_FOREGROUND, 3));
        while (!_pending.isEmpty()) {
            _pending.poll().run();
        }

        assertEquals(List.of("busy", "raised", "high", "low"), _rendered);
    }
}
