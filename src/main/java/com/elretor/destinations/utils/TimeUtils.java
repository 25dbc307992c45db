/*
 * Exposes SystemClock.elapsedRealtimeNanos, a monotonic clock that includes deep sleep, as an
 * injectable singleton.
 */
package com.elretor.destinations.utils;

import android.os.SystemClock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {
	@Inject
	public TimeUtils() {
	}

	public long getElapsedRealtimeNanos() {
		return SystemClock.elapsedRealtimeNanos();
	}
}
