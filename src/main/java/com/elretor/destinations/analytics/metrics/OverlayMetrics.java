package com.elretor.destinations.analytics.metrics;

import com.elretor.destinations.articlemodel.ButtonOverlay;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.VideoOverlay;
import com.elretor.destinations.articlemodel.WebviewOverlay;
import com.elretor.destinations.articlemodel.parser.OverlayType;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

/**
 * The Overlay's Analytics Metrics.
 *
 */

public class OverlayMetrics extends AnalyticsMetrics {

	/**
	 * The Engagement types.
	 */
	public enum EngagementType {
		USER_INITIATED("userInitiated"), AUTO_PLAY("autoPlay");

		private final String _value;

		private EngagementType(final String val) {
			_value = val;
		}

		/* (non-Javadoc)
		 * @see java.lang.Enum#toString()
		 */
		public String toString() {
			return _value;
		}
	}

	/** The Constant for indicating that an Overlay was engaged in an auto play action. */
	public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);

	/** The Constant for indicating that an Overlay was engaged via tap action. */
	public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(EngagementType.USER_INITIATED);

	/**
	 * Default Constructor, which only sets the engagement type
	 *
	 * @param type the Engagement Type
	 */
	public OverlayMetrics(final EngagementType type) {
		// Stores the enum; its toString gives "autoPlay" or "userInitiated".
		setData("engagement", type);
	}

	/**
	 * Constructs with a {@link Overlay}.
	 *
	 * @param overlay the Overlay.
	 */
	public OverlayMetrics(final Overlay overlay) {
		setMetrics(overlay);
	}

	/**
	 * Creates the analytics metrics for an {@link Overlay}
	 *
	 * @param overlay the Overlay to set
	 */
	public void setMetrics(final Overlay overlay) {
		clearMetrics();

		if (overlay != null) {
			// The id is also what getPageName returns.
			setData("id", overlay.id);

			if (overlay instanceof VideoOverlay) {
				setData("type", OverlayType.VIDEO);
				setData("url", ((VideoOverlay) overlay).source);
			} else if (overlay instanceof ButtonOverlay) {
				setData("type", OverlayType.HYPERLINK);
			} else if (overlay instanceof WebviewOverlay) {
				setData("type", OverlayType.WEBVIEW);
			} else {
				// An unknown overlay subclass keeps its id but gets no type.
				DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
			}
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
		}
	}

	/* (non-Javadoc)
	 * @see com.elretor.destinations.analytics.metrics.AnalyticsMetrics#getPrefix()
	 */
	public String getPrefix() {
		return "dps.rich.";
	}

	/* (non-Javadoc)
	 * @see com.elretor.destinations.analytics.metrics.AnalyticsMetrics#getPageName()
	 */
	public String getPageName() {
		// Overlays use their id, not a name, as the page name; a non-String id gives null.
		Object pageName = getData("id");
		return pageName instanceof String ? (String) pageName : null;
	}
}
