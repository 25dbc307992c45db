/*
 * Runs work on the Android main thread and names worker threads. UI posts go through one static
 * main-looper Handler; with performance logging on, each runnable is wrapped in a DpsRunnable
 * recorded in a static weak map under the original, so later removals can find the wrapper the
 * handler actually holds.
 */
package com.elretor.destinations.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.performance.DpsRunnable;

import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {

    // Maps posted runnables to their performance-tracking wrappers, so they can be removed later.
    private static final WeakHashMap<Runnable, DpsRunnable> _runnableMap =
            new WeakHashMap<Runnable, DpsRunnable>();

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread posts it.
     */
    private final static Handler _uiHandler = new Handler(Looper.getMainLooper());

    public static ThreadFactory getNamedThreadFactory(final String name) {
        return new ThreadFactory() {
            private int count = 0;
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                // For name "NetworkExecutor" the first two threads become NetworkExecutor-Thread-0
                // and NetworkExecutor-Thread-1; each factory keeps its own count.
                t.setName(name + "-Thread-" + count++);
                return t;
            }
        };
    }

    @Inject
    public ThreadUtils() {}

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the given runnable directly when called on the UI thread, otherwise posts it to the UI thread.
     */
    public void runOnUiThread(final Runnable runnable) {
        Runnable actualRunnable = runnable;
        // A later call with the same runnable overwrites its map entry with the new wrapper.
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = new DpsRunnable(runnable);
                _runnableMap.put(runnable, (DpsRunnable)actualRunnable);
            }
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // On the main thread the runnable runs synchronously, before this method returns,
            // rather than after queued messages.
            actualRunnable.run();
        } else {
            _uiHandler.post(actualRunnable);
        }
    }

    /**
     * Post the given runnable to the UI thread.
     *
     * @param removeCallbacks whether to remove pending posts of the runnable first
     */
    public void postOnUiThread(final Runnable runnable, final long delay,
                               final boolean removeCallbacks) {
        Runnable actualRunnable = runnable;
        if(removeCallbacks) {
            if (DpsLogCategory.PERFORMANCE.isEnabled()) {
                synchronized (_runnableMap) {
                    // The handler holds the wrapper, not the original, so the stored wrapper is
                    // looked up for removal and its entry dropped.
                    actualRunnable = _runnableMap.get(runnable);
                    if (actualRunnable != null) {
                        _runnableMap.remove(runnable);
                    }
                }
            }
            _uiHandler.removeCallbacks(actualRunnable);
        }

        // A new wrapper is made per post; without removeCallbacks, an earlier wrapper stays queued
        // but leaves the map.
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = new DpsRunnable(runnable);
                _runnableMap.put(runnable, (DpsRunnable)actualRunnable);
            }
        }
        // A delay of zero or less posts without a timer.
        if (delay > 0) {
            _uiHandler.postDelayed(actualRunnable, delay);
        } else {
            _uiHandler.post(actualRunnable);
        }
    }

    public void post(View view, Runnable runnable) {
        // Uses the view's own posting rather than _uiHandler, so no wrapping or map entry happens.
        view.post(runnable);
    }

    public void removeUiThreadRunnable(final Runnable runnable) {
        Runnable actualRunnable = runnable;
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = _runnableMap.get(runnable);
                if (actualRunnable != null) {
                    _runnableMap.remove(runnable);
                }
            }
        }
        // With logging on and no recorded wrapper, nothing is removed; with logging off the
        // original itself is removed.
        if (actualRunnable != null) {
            _uiHandler.removeCallbacks(actualRunnable);
        }
    }

}
