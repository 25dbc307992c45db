package com.elretor.destinations.analytics.metrics;

/**
 * The Searches Analytics Metrics.
 *
 */

public class SearchMetrics extends AnalyticsMetrics {

	/**
	 * Sets the search term.
	 *
	 * @param term the new search term
	 */
	public void setSearchTerm(final String term) {
		setData("term", term);
	}

	/**
	 * Gets the search term.
	 *
	 * @return the search term
	 */
	public String getSearchTerm() {
		String term = null;
		Object dataTerm = getData("term");
		if (dataTerm != null) {
			// Non-String values are converted with toString; an absent term gives null.
			term = dataTerm.toString();
		}
		return term;
	}

	/**
	 * Sets the search result count.
	 *
	 * @param count the new search result count. An invalid number will clear the count field.
	 */
	public void setSearchResultCount(final int count) {
		// A negative count removes the field instead of storing it.
		if (count < 0) {
			setData("resultCount", null);
		} else {
			setData("resultCount", count);
		}
	}

	/**
	 * Sets the search position.
	 *
	 * @param position the new search position. An invalid number will clear the position field.
	 */
	public void setSearchPosition(final int position) {
		// A negative position removes the field, the same as resetSearchPosition.
		if (position < 0) {
			setData("position", null);
		} else {
			setData("position", position);
		}
	}

	/**
	 * Reset search position.
	 */
	public void resetSearchPosition() {
		setData("position", null);
	}

	/**
	 * Reset search result count.
	 */
	public void resetSearchResultCount() {
		setData("resultCount", null);
	}

	/* (non-Javadoc)
	 * @see com.elretor.destinations.analytics.metrics.AnalyticsMetrics#clearMetrics()
	 */
	public void clearMetrics() {
		super.clearMetrics();
	}

	/* (non-Javadoc)
	 * @see com.elretor.destinations.analytics.metrics.AnalyticsMetrics#getPageName()
	 */
	public String getPageName() {
		// With no term stored this returns "Search Collection for null", the same name
		// CollectionMetrics builds for a null term.
		return "Search Collection for " + getSearchTerm();
	}

	/* (non-Javadoc)
	 * @see com.elretor.destinations.analytics.metrics.AnalyticsMetrics#getPrefix()
	 */
	public String getPrefix() {
		return "dps.search.";
	}
}
