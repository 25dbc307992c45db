package com.elretor.destinations.analytics.metrics;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.joins.CollectionElement;

/**
 * The Content's Analytics Metrics.
 *
 */

public class ContentMetrics extends AnalyticsMetrics {

	/**
	 * Initialize all the Analytics Metrics.
	 *
	 * @param element the Element to initialize with.
	 */
	public void setMetrics(final CollectionElement element) {
		// A null element passes null on, which only logs and keeps the previous values.
		ContentElement contentElement = element != null ? element.getContentElement() : null;
		initializeWithContentElement(contentElement);
	}

	/**
	 * Initialize all the Analytics Metrics.
	 *
	 * @param element the Element to initialize with.
	 */
	public void setMetrics(final ContentElement element) {
		initializeWithContentElement(element);
	}

	/**
	 * Creates the Analytics metrics based on the {@link Article}
	 *
	 * @param element the element to initialize with.
	 */
	private void initializeWithContentElement(final ContentElement element) {
		// A null or non-Article element leaves the previous values unchanged.
		if (element instanceof Article) {
			Article article = (Article) element;

			clearMetrics();

			setData("department", article.getDepartment());
			setData("access", article.getAccessState());
			setData("hidden", article.hideFromBrowsePage());
			setData("shortTitle", article.getShortTitle());
			setData("importance", article.getImportance());
			// Only String values go through the blank check; other types are stored whenever they
			// are not null.
			setData("keywords", article.getKeywords());

		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing ContentElement");
		}
	}

	/**
	 * Gets the prefix.
	 *
	 * @return the prefix
	 */
	public String getPrefix() {
		return "dps.cont.";
	}
}
