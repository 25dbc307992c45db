package com.elretor.destinations.analytics.metrics;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ContentElement;

/**
 * The Article's Analytics Metrics.
 *
 */

public class ArticleMetrics extends AnalyticsMetrics {

	/**
	 * Default Constructor.
	 */
	public ArticleMetrics() {}

	/**
	 * Initializes with a {@link Article}
	 *
	 * @param element The Article
	 */
	public ArticleMetrics(final Article element) {
		// The constructor fills the metrics at once; a non-Article leaves them empty.
		setMetrics(element);
	}

	/**
	 * Create Analytics Metrics with a {@link ContentElement}
	 *
	 * @param element The Content Element to initialize with.
	 */
	public void setMetrics(final ContentElement element) {
		initializeWithContentElement(element);
	}

	/**
	 * Create Analytics Metrics with just a {@link Article}
	 *
	 * @param element the Article to initialize with.
	 */
	private void initializeWithContentElement(final ContentElement element) {
		// A null or non-Article element keeps the previous values and only logs.
		if (element instanceof Article) {
			// Clearing first keeps an author or title from the previous article when this one has
			// none.
			clearMetrics();

			Article article = (Article) element;

			setData("name", article.getName());
			setData("title", article.getTitle());
			setData("author", article.getAuthor());
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
		}
	}

	/**
	 * Gets the prefix.
	 *
	 * @return the prefix
	 */
	public String getPrefix() {
		return "dps.article.";
	}
}
