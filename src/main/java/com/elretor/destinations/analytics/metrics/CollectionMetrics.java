package com.elretor.destinations.analytics.metrics;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.Entitlement;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.joins.CollectionElement;

/**
 * The Collections Analytics Metrics.
 *
 */

public class CollectionMetrics extends AnalyticsMetrics {

	/** The Different types of Collections. */
	public enum CollectionType {
		STATIC("static"), DYNAMIC("dynamic"), MENU("menu"), HOME("home"), SEARCH("search");

		private final String _value;

		private CollectionType(final String val) {
			_value = val;
		}

		public String toString() {
			return _value;
		}
	}

	/**
	 * Default Constructor.
	 */
	public CollectionMetrics() {}

	/**
	 * Constructs with a {@link CollectionElement} to parse out the data.
	 *
	 * @param element the Collection Element.
	 */
	public CollectionMetrics(final CollectionElement element) {
		setMetrics(element);
	}

	/**
	 * Initialize all the Analytics Metrics.
	 *
	 * @param element the Element to initialize with.
	 */
	public void setMetrics(final CollectionElement element) {
		ContentElement contentElement = element != null ? element.getContentElement() : null;
		if (contentElement instanceof Collection) {
			// An element with no parent collection counts as HOME; any other counts as STATIC.
			// DYNAMIC and MENU are never chosen here.
			CollectionType collectionType = element.getCollection() == null ? CollectionType.HOME : CollectionType.STATIC;
			setMetrics((Collection) contentElement, collectionType);
		} else {
			// Unlike most metrics classes, a missing collection clears the old values before
			// logging.
			clearMetrics();
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
		}
	}

	/**
	 * Creates the analytics metrics based on a {@link Collection} and {@link CollectionType}
	 *
	 * @param collection the Collection
	 * @param type the CollectionType
	 */
	public void setMetrics(final Collection collection, final CollectionType type) {
		clearMetrics();

		setData("name", collection.getName());
		setData("title", collection.getTitle());
		// The enum is stored as is; its toString gives the lowercase value, e.g. "static".
		setData("type", type);

		Entitlement entitlement = collection.getEntitlement();
		if (entitlement != null) {
			if (entitlement.getSubscriberId() != null) {
				// Subscriber keys bypass setData, so they get no "dps.col." prefix and no
				// blank-string check.
				_metrics.put("dps.subscriber.id", entitlement.getSubscriberId());
			}
			if (entitlement.getSubscriberType() != null) {
				_metrics.put("dps.subscriber.type", entitlement.getSubscriberType());
			}
		}

		if (collection.getLayout() != null) {
			setData("layoutName", collection.getLayout().getName());
		} else {
			// Passing null removes layoutName, so a collection without a layout reports none.
			setData("layoutName", null);
		}
	}

	/**
	 * Set the Type of the Collection to {@link CollectionType#SEARCH}, along with set its name and title.
	 *
	 * @param searchTerm the Search Term
	 */
	public void setSearchCollectionMetrics(final String searchTerm) {
		clearMetrics();

		// A null term yields "Search Collection for null".
		setData("name", "Search Collection for " + searchTerm);
		setData("title", "Search Collection for " + searchTerm);
		setData("type", CollectionType.SEARCH);
	}

	/**
	 * Overridden to make clearing public for callers outside the package.
	 */
	@Override
	public void clearMetrics() {
		super.clearMetrics();
	}

	/**
	 * Get the Collection's name.
	 *
	 * @return the collection name
	 */
	public String getCollectionName() {
		String collectionName = null;
		try {
			// The key is the prefix plus "name"; when it is absent the NullPointerException is
			// swallowed and null is returned.
			collectionName = _metrics.get("dps.col.name").toString();
		} catch (NullPointerException ex) {}
		return collectionName;
	}

	/**
	 * Sets the collection open count.
	 *
	 * @param count the new collection open count
	 */
	public void setCollectionOpenCount(final int count) {
		// A negative count removes the key. The key is written in full rather than through
		// setData.
		if (count < 0) {
			_metrics.remove("dps.col.count");
		} else {
			_metrics.put("dps.col.count", count);
		}
	}

	/**
	 * Gets the prefix.
	 *
	 * @return the prefix
	 */
	public String getPrefix() {
		return "dps.col.";
	}
}
