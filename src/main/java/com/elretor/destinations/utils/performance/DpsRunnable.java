package com.elretor.destinations.utils.performance;

/**
 * A class which can be used to wrap another runnable in order to record and check its execution time.
 */
public class DpsRunnable implements Runnable {

    private final int EXECUTION_THRESHOLD = 17;

    private final Runnable _runnable;
    private final DpsTimeTracker _timeTracker;

    /** 
     * Constructor
     */
    public DpsRunnable(final Runnable runnable) {
        _runnable = runnable;
        // A null runnable fails here, since its class name labels the log entry.
        _timeTracker = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(), true, EXECUTION_THRESHOLD);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        _timeTracker.start();
        // If this throws, end() is skipped and nothing is logged.
        _runnable.run();
        _timeTracker.end();
    }
}
