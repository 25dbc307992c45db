package com.elretor.destinations.analytics.metrics;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.joins.CollectionElement;

/**
 * The Nested Collection's Analytics Metrics.
 *
 */

public class NestedMetrics extends AnalyticsMetrics {

	/**
	 * Initialize all the Analytics Metrics.
	 *
	 * @param element the Element to initialize with.
	 */
	public void setMetrics(final CollectionElement element) {
		// Clear the Metrics every time, as we are creating the entire thing.
		clearMetrics();

		ContentElement contentElement = element != null ? element.getContentElement() : null;
		// A null element or a non-Collection ends with empty metrics, since they were cleared
		// above.
		if(contentElement instanceof Collection) {
			Collection collection = (Collection)contentElement;
			setData("name", collection.getName());
			setData("title", collection.getTitle());

		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
		}
	}

	/**
	 * Gets the prefix.
	 *
	 * @return the prefix
	 */
	public String getPrefix() {
		return "dps.nest.";
	}
}
