package com.elretor.destinations.extensibility;

import android.support.v4.util.CircularArray;

/**
 * Allows at most _limit events within a sliding window of _timespan seconds.
 */
public class RateLimiter {
    public final int _limit;
    public final int _timespan; // this is always in seconds
    public final CircularArray<Long> _timestamps = new CircularArray<>();

    public RateLimiter(int limit, int timespan) {
        this._limit = limit;
        this._timespan = timespan;
    }

    public boolean isLimited() {
        long now = System.nanoTime();

        // When the window is full, the oldest stamp at the tail decides. With 60 per 60 s, a 61st
        // call within 60 s of the oldest is refused and not recorded.
        if (_timestamps.size() >= _limit) {
            long leastRecent = _timestamps.getLast();

            // Seconds are converted to nanoseconds in long arithmetic; the int product would
            // overflow.
            if (now - leastRecent < (long)_timespan * 1000 * 1000 * 1000) {
                return true;
            } else {
                // Only one stamp is dropped per call, so the queue never holds more than _limit
                // entries.
                _timestamps.popLast();
            }
        }

        // queue is always sorted
        _timestamps.addFirst(now);

        return false;
    }
}
