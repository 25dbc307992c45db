/*
 * Executor with at most five named threads; extra tasks wait in an unbounded FIFO queue rather
 * than being rejected.
 */
package com.elretor.destinations.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkExecutor implements Executor {
    private ThreadPoolExecutor _instance;

    @Inject
    public NetworkExecutor() {
        _instance = new ThreadPoolExecutor(5, 5, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), ThreadUtils.getNamedThreadFactory("NetworkExecutor"));
        // Lets even the five core threads exit after one idle second, so an unused pool holds no
        // threads.
        _instance.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
