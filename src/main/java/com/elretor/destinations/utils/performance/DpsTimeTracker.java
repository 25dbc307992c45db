package com.elretor.destinations.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

/**
 * TimeTracker which will measure time delta and log it if duration greater than a threshold.
 */
public class DpsTimeTracker {

    /**
     * Holds one start time, so one tracker cannot time overlapping or concurrent runs.
     */
    private long _startTime = 0;
    private final String _description;
    private final boolean _uiThreadOnly;
    private final int _durThreshold;

    /**
     * Constructor
     * @param description Method for printing out
     * @param uiThreadOnly If only track on UI thread
     * @param durThreshold Print only if duration greater than this threshold
     */
    public DpsTimeTracker(final String description, final boolean uiThreadOnly, final int durThreshold) {
        _description = description;
        _uiThreadOnly = uiThreadOnly;
        _durThreshold = durThreshold;
    }
    
    /**
     * Starting this tracker
     */
    public void start() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            _startTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Ending this tracker
     */
    public void end() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            boolean logIt = true;
            if (_uiThreadOnly) {
                // The thread is checked only here, not in start().
                if(Looper.getMainLooper() != Looper.myLooper()) {
                    logIt = false;
                }
            }
            if (logIt) {
                // If the category was disabled at start() but is enabled now, this measures from
                // an old or zero start time.
                final long dur = SystemClock.uptimeMillis() - _startTime;
                // Inclusive: with a threshold of 17, a 17 ms run is logged.
                if (dur >= _durThreshold) {
                    DpsLog.v(DpsLogCategory.PERFORMANCE, "DpsTimeTracker: %s = %d ms", _description, dur);
                }
            }
        }
    }
}
