package com.elretor.destinations.analytics.metrics;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Banner;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.joins.CollectionElement;

/**
 * The Banner's Analytics Metrics.
 *
 */

public class BannerMetrics extends AnalyticsMetrics {

	/**
	 * Initialize all the Analytics Metrics.
	 *
	 * @param element the Element to initialize with.
	 */
	public void setMetrics(final CollectionElement element) {
		// A null element or another content type only logs and keeps the existing metrics, unlike
		// the typed overloads, which clear first.
		ContentElement contentElement = element != null ? element.getContentElement() : null;
		if(contentElement instanceof Banner) {
			setMetrics((Banner)contentElement);
		} else if(contentElement instanceof DynamicBanner) {
			setMetrics((DynamicBanner)contentElement);
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
		}
	}

	/**
	 * Creates the analytics metrics based on a single presented {@link Banner}
	 *
	 * @param element the banner to create analytics metrics from
	 */
	public void setMetrics(final Banner element) {
		// Clearing comes before the null check, so a null banner leaves the metrics empty.
		clearMetrics();

		if (element != null) {
			setMetrics((ContentElement) element);

			setData("tapAction", element.getTapAction());
			setData("webLinkUrl", element.getWebLinkUrl());
			// Flags are stored as the strings "true" and "false", not as booleans.
			setData("isVideo", "false");
			setData("isHTML", "false");
			setData("autoplay", "false");

		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
		}
	}
	/**
	 * Creates the analytics metrics based on a single presented {@link DynamicBanner}
	 *
	 * @param element the banner to create analytics metrics from
	 */
	public void setMetrics(final DynamicBanner element) {
		clearMetrics();

		if (element != null) {
			setMetrics((ContentElement) element);

			// Dynamic banners set no tapAction, webLinkUrl or autoplay; after the clear those keys
			// are absent.
			setData("isHTML", "true");
			setData("isVideo", "false");
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
		}
	}

	/**
	 * Populates {@link AnalyticsMetrics} with common metrics data to each subclass.
	 *
	 * @param element {@link ContentElement} to pull metrics data from
	 */
	private void setMetrics(final ContentElement element) {

		// The element must not be null; both callers check before calling.
		setData("name", element.getName());
		setData("title", element.getTitle());
	}

	/**
	 * Gets the prefix.
	 *
	 * @return the prefix
	 */
	public String getPrefix() {
		return "dps.ban.";
	}
}
