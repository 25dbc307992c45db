package com.elretor.destinations.analytics.metrics;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.joins.CollectionElement;

import javax.inject.Singleton;

/**
 * The Referral's Analytics Metrics.
 *
 */
@Singleton
public class ReferralMetrics extends AnalyticsMetrics {

	/**
	 * The Referral Gestures.
	 */
	public enum GestureType {
		CLICK("click"), SWIPE("swipe"), UP("up"), BACK("back"), NAVTO("navto"), SCROLL("scroll"), SEARCH("search");

		private final String _value;

		private GestureType(final String val) {
			_value = val;
		}

		public String toString() {
			return _value;
		}
	}

	/**
	 * The Referral Entity.
	 */
	public enum EntityType {
		COLLECTION("collection"), ARTICLE("article");

		private final String _value;

		private EntityType(final String val) {
			_value = val;
		}

		public String toString() {
			return _value;
		}
	}

	/** The Cached Search Term Value. This is used to parse out the Search collection element's name. */
	private String _cachedSearchTerm = null;

	/**
	 * Initialize the Analytics Metrics.
	 *
	 * @param element the Element to initialize with.
	 * @param gesture the Gesture type
	 */
	public void setMetrics(final CollectionElement element, final GestureType gesture) {

		// Always Clear out Metrics before creating new ones.
		// Referral Metrics are always based on the most recently selected element.
		clearMetrics();

		if (element != null) {
			ContentElement contentElement = element.getContentElement();
			if (contentElement instanceof Collection) {
				// Search is detected on the parent collection, not on the content element.
				Collection collection = element.getCollection();
				// If this is a Search Collection, just add a string and return.
				if (collection != null && collection.isSearch()) {
					// Uses the term cached by setSerchTerm, which stays set across calls; if it
					// was never set this reads "Search Collection for null". Search entries get no
					// type.
					String searchName = "Search Collection for " + _cachedSearchTerm;
					setData("name", searchName);
					setData("title", searchName);
					setData("gesture", gesture);
					return;
				}

				setData("type", EntityType.COLLECTION);
			} else if (contentElement instanceof Article) {
				setData("type", EntityType.ARTICLE);
			}

			// Content that is neither Collection nor Article still gets name, title and gesture,
			// but no type.
			setData("name", contentElement.getName());
			setData("title", contentElement.getTitle());
			setData("gesture", gesture);

		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
		}
	}

	/**
	 * Sets the search term.
	 *
	 * @param term the new search term
	 */
	public void setSerchTerm(String term) {
		// The term stays cached until it is replaced and is read only for search collections.
		_cachedSearchTerm = term;
	}

	/* (non-Javadoc)
	 * @see com.elretor.destinations.analytics.metrics.AnalyticsMetrics#clearMetrics()
	 */
	protected void clearMetrics() {
		// Only the four referral keys are removed, not the whole map, so any other entries survive
		// each setMetrics call.
		setData("type", null);
		setData("name", null);
		setData("title", null);
		setData("gesture", null);
	}

	/* (non-Javadoc)
	 * @see com.elretor.destinations.analytics.metrics.AnalyticsMetrics#getPrefix()
	 */
	public String getPrefix() {
		return "dps.ref.";
	}
}
