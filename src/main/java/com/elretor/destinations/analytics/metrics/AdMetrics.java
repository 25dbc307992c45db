package com.elretor.destinations.analytics.metrics;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ContentElement;

/**
 * The Advertisement's Analytics Metrics.
 *
 */

public class AdMetrics extends AnalyticsMetrics {

	/**
	 * Initialize all the Analytics Metrics.
	 *
	 * @param element the Content Element to initialize with.
	 */
	public void setMetrics(final ContentElement element) {
		initializeWithContentElement(element);
	}

	/**
	 * Creates the Analytics metrics based on the {@link Article}
	 *
	 * @param element the Content Element to initialize with.
	 */
	private void initializeWithContentElement(final ContentElement element) {
		// Anything other than an Article, including null, leaves the previous metrics in place and
		// only logs.
		if (element instanceof Article) {
			Article ad = (Article) element;

			// Clearing first keeps fields this ad lacks from carrying over from the previous ad.
			clearMetrics();

			setData("name", ad.getName());
			setData("title", ad.getTitle());
			setData("type", ad.getType());
			setData("advertiser", ad.getAdvertiser());
			setData("category", ad.getCategory());

		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
		}
	}

	public String getPrefix() {
		return "dps.ad.";
	}
}
