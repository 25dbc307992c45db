package com.elretor.destinations.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Class AnalyticsMetrics.
 */
abstract class AnalyticsMetrics {

	/** The metrics. */
	protected Map<String, Object> _metrics = new ConcurrentHashMap<>();

	/**
	 * Gets the data.
	 *
	 * @param key the key
	 * @return the data
	 */
	public Object getData(final String key) {
		// Keys are stored with the subclass prefix, e.g. "name" in AdMetrics is read from
		// "dps.ad.name".
		return _metrics.get(getPrefix() + key);
	}

	/**
	 * Sets the data.
	 *
	 * @param key the key
	 * @param value the value
	 */
	public void setData(final String key, final Object value) {
		// Null, empty or whitespace-only strings remove the key, so a blank value never appears in
		// the map.
		if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
			_metrics.remove(getPrefix() + key);
		} else {
			_metrics.put(getPrefix() + key, value);
		}
	}

	/**
	 * Clear metrics.
	 */
	protected void clearMetrics() {
		_metrics.clear();
	}

	/**
	 * Gets the map for object.
	 *
	 * @return the map for object
	 */
	public Map<String, Object> getMapForObject() {
		// This is the live map, not a copy, so later setData or clearMetrics calls show through
		// it.
		return _metrics;
	}

	/**
	 * Gets the name of the page.
	 *
	 * @return the page name
	 */
	public String getPageName() {
		Object pageName = getData("name");
		return pageName instanceof String ? (String) pageName : null;

	}

	/**
	 * Gets the prefix.
	 *
	 * @return the prefix
	 */
	public abstract String getPrefix();
}
