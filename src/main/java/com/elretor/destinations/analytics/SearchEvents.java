/*
 * Tracks search runs and result views while remembering the previous search term, so each new
 * search can be reported as refining the last one. setSearchTerm feeds the term into the search
 * metrics. trackSearchExecution and trackSearchViewResults compare that term with the cached one,
 * and clearSearchMetrics forgets both so the next search starts fresh.
 */
package com.elretor.destinations.analytics;

import com.google.common.base.Strings;
import com.elretor.destinations.analytics.metrics.CollectionMetrics;
import com.elretor.destinations.analytics.metrics.ReferralMetrics;
import com.elretor.destinations.analytics.metrics.SearchMetrics;
import com.elretor.destinations.model.joins.CollectionElement;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SearchEvents {

    @Inject
    AnalyticsTracker _tracker;

    @Inject
    ReferralMetrics _referralMetrics;

    /**
     * Holds the term from the previous execution or results view; it is null until the first
     * search and again after clearSearchMetrics.
     */
    private String _cachedSearchTerm = null;
    /**
     * The last element whose results were reported, compared by reference so repeat views can be
     * skipped.
     */
    private CollectionElement _cachedContentElement = null;
    private SearchMetrics _searchMetrics = new SearchMetrics();

    /**
     * Constructor.
     */
    @Inject
    public SearchEvents() { }

    public void trackSearchExecution(CollectionElement collectionElement) {

        _searchMetrics.resetSearchPosition();
        _searchMetrics.resetSearchResultCount();

        CollectionMetrics collectionMetrics = new CollectionMetrics(collectionElement);

        // Example: after searching a, the cache holds a. Setting b and executing again reports b
        // with refining a, then caches b. On the first search the cache is null, so no refining
        // value is set.
        if (!Strings.isNullOrEmpty(_cachedSearchTerm)) {
            collectionMetrics.setSearchCollectionMetrics(_cachedSearchTerm);
            _searchMetrics.setData("refining", _cachedSearchTerm);
        }

        _cachedSearchTerm = _searchMetrics.getSearchTerm();

        _referralMetrics.setSerchTerm(_searchMetrics.getSearchTerm());

        _tracker.trackAction("SearchExecution",
                _searchMetrics.getMapForObject(),
                collectionMetrics.getMapForObject());
    }

    public void trackSearchViewResults(CollectionElement collectionElement, int resultCount) {

        // Requires a non-null element with a collection. A second call for the same element object
        // sends nothing until resetCachedContentElement clears the cache.
        if (collectionElement.getCollection().isSearch() && _cachedContentElement != collectionElement) {

            if (!Objects.equals(_cachedSearchTerm, _searchMetrics.getSearchTerm())) {
                _searchMetrics.setData("refining", _cachedSearchTerm);
                _cachedSearchTerm = _searchMetrics.getSearchTerm();
            }

            _cachedContentElement = collectionElement;
            _searchMetrics.setSearchResultCount(resultCount);
            _searchMetrics.resetSearchPosition();

            _tracker.trackState("SearchResultsView",
                    _searchMetrics.getPageName(),
                    _searchMetrics.getMapForObject());

        }
    }

    public void trackEmptySearchViewResults() {

        _searchMetrics.resetSearchPosition();
        _searchMetrics.setSearchResultCount(0);

        _tracker.trackState("SearchResultsView",
                _searchMetrics.getPageName(),
                _searchMetrics.getMapForObject());
    }

    public void setSearchTerm(String queryText) {
        // A null or empty query leaves the previous term in place.
        if (!Strings.isNullOrEmpty(queryText)) {
            _searchMetrics.setSearchTerm(queryText);
        }
    }

    public String getSearchTerm() {
        return _searchMetrics.getSearchTerm();
    }

    public void resetCachedContentElement() {
        _cachedContentElement = null;
    }

    public void clearSearchMetrics() {
        _searchMetrics.clearMetrics();
        _cachedSearchTerm =  null;
    }
}
