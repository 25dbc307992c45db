package com.elretor.destinations.analytics.metrics;

/**
 * The Share Analytics Metrics.
 *
 */

public class ShareMetrics extends AnalyticsMetrics {

	/**
	 * Initialize the Analytics Metrics.
	 *
	 * @param channel The Site hosting the Shared Content
	 */
	public void setMetrics(final String channel) {

		clearMetrics();

		// A null or empty channel leaves the map empty; setData also drops a whitespace-only
		// channel.
		if (channel != null && !channel.isEmpty()) {
			setData("channel", channel);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.elretor.destinations.analytics.metrics.AnalyticsMetrics#getPrefix()
	 */
	public String getPrefix() {
		return "dps.share.";
	}
}
