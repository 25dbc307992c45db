package com.elretor.destinations.analytics.metrics;

/**
 * The Metered Analytics Metrics.
 *
 */

public class MeteredMetrics extends AnalyticsMetrics {

	/**
	 * The Default Constructor, which sets a "consumed" value to 1.
	 */
	public MeteredMetrics() {
		// consumed is always 1 from construction; no method here changes or clears it.
		setData("consumed", 1);
	}

	/**
	 * Sets the dwell time.
	 *
	 * @param dwellTime The amount of dwell time to use
	 */
	public void setDwellTime(double dwellTime) {
		setData("dwellTime", dwellTime);
	}

	/* (non-Javadoc)
	 * @see com.elretor.destinations.analytics.metrics.AnalyticsMetrics#getPrefix()
	 */
	public String getPrefix() {
		return "dps.metered.";
	}
}
