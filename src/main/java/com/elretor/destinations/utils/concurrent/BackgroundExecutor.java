/*
 * Executor that hands every command to one cached thread pool, which reuses idle named threads and
 * creates a new one whenever none is free, with no upper bound.
 */
package com.elretor.destinations.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {
    private Executor _instance;

    @Inject
    public BackgroundExecutor() {
        _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
    }

    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
