package com.elretor.destinations.analytics;

import com.elretor.destinations.analytics.metrics.CollectionMetrics;
import com.elretor.destinations.analytics.metrics.NestedMetrics;
import com.elretor.destinations.analytics.metrics.ReferralMetrics;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Collection of all possible Collection related Analytics events.
 */
@Singleton
public class CollectionEvents {


    /**
     * Cached collection metrics; they are kept until cleared explicitly.
     */
    private CollectionMetrics _collectionMetrics;

    /**
     * When set, the next call to trackView is skipped.
     */
    private boolean _ignoreNextView;

    /**
     * Referral metrics for making attributions.
     */
    @Inject
    ReferralMetrics _referralMetrics;

    /**
     * Analytics tracker for passing all collection events.
     */
    @Inject
    AnalyticsTracker _tracker;

    /**
     * For attributing search term information to things in Collections.
     */
    @Inject
    SearchEvents _searchEvents;

    /**
     * Constructor.
     */
    @Inject
    public CollectionEvents() {

        _ignoreNextView = false;
        // This is the only assignment, so _collectionMetrics is never null and the methods below
        // use it without checks.
        _collectionMetrics = new CollectionMetrics();
    }


    /**
     * Tracks when the Collection is scrolled.
     */
    public void trackScroll(CollectionElement collectionElement) {

        // Scrolling overwrites the cached metrics, so later clicks, banner events and getStateData
        // report the scrolled collection.
        _collectionMetrics.setMetrics(collectionElement);
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);

        _tracker.trackAction("CollectionScroll", _collectionMetrics.getMapForObject());

    }


    /**
     * Tracks when a content piece is clicked on in a Collection.
     * <p/>
     * parentCollectionElement is used for looking up the referral metrics for this element.
     */
    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {

        // A new NestedMetrics describes the clicked element, while the surrounding collection
        // comes from the cached metrics.
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(collectionElement);

        // The referral is set before trackAction, so the referral map sent with this event
        // reflects this click.
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);

        _tracker.trackAction("CollectionClick",
                             nestedMetrics.getMapForObject(),
                             _collectionMetrics.getMapForObject(),
                             _referralMetrics.getMapForObject());

    }


    /**
     * Tells the Collection events to ignore the next view. The intended use for this is for when we know that we are
     * going to be redundantly setting the collection metrics more than one time, which will lead to duplicated data.
     */
    public void ignoreNextView() {

        // The flag is single-shot. It is cleared by the next trackView, or by a trackOpen of a
        // different non-search collection.
        _ignoreNextView = true;

    }


    /**
     * Tracks a view of a Collection.
     */
    public void trackView(CollectionElement collectionElement, CollectionContext context) {

        // A skipped view only uses up the flag; the cached metrics stay as they are and nothing is
        // sent.
        if (_ignoreNextView) {

            _ignoreNextView = false;

        } else if (collectionElement != null && collectionElement.getCollection() != null && collectionElement.getCollection().isSearch()) {

            // Do not track collection views for search.

        } else {

            // This is reached when the flag is clear and the element is null, has no collection,
            // or its collection is not a search.
            _collectionMetrics.setMetrics(collectionElement);
            // HOME overrides the "type" that setMetrics just wrote, so this step must come after
            // setMetrics.
            if (isCollectionHome(collectionElement, context)) {
                _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
            }
            _tracker.trackState("CollectionView",
                                _collectionMetrics.getPageName(),
                                _collectionMetrics.getMapForObject(),
                                _referralMetrics.getMapForObject());
        }
    }


    /**
     * Tracks when a collection was opened.
     */
    public void trackOpen(CollectionElement collectionElement, CollectionContext context) {

        // For search collections only the search term is recorded; no CollectionOpen event is
        // sent.
        if (collectionElement != null && collectionElement.getCollection() != null && collectionElement.getCollection().isSearch()) {

            _collectionMetrics.setSearchCollectionMetrics(_searchEvents.getSearchTerm());

        } else {

            // On this path collectionElement and its content must be non-null, and the content
            // must be a Collection because of the cast below.
            final ContentElement<?> content = collectionElement.getContentElement();

            // Reopening the collection whose name is already cached sends nothing and leaves the
            // view count as it is.
            if (!content.getName().equals(_collectionMetrics.getCollectionName())) {
                // Opening a different collection cancels a pending skip, so its following view is
                // tracked.
                if (_ignoreNextView) {

                    _ignoreNextView = false;

                }
                // Search state is cleared when a non-search collection opens, so later events do
                // not carry an old search term.
                _searchEvents.clearSearchMetrics();
                _collectionMetrics.setMetrics(collectionElement);
                Collection collection = (Collection)content;
                // The count returned after incrementing is reported, and it is incremented only
                // when the collection name changes.
                _collectionMetrics.setCollectionOpenCount(collection.incrementViewCount());

                if (isCollectionHome(collectionElement, context)) {
                    _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
                }

                _tracker.trackState("CollectionOpen",
                                    _collectionMetrics.getPageName(),
                                    _collectionMetrics.getMapForObject(),
                                    _referralMetrics.getMapForObject());
            }

        }

    }


    /**
     * Returns whether the element is the first viewable element of the drawer collection, or whether that
     * collection has no leading chunk.
     */
    private boolean isCollectionHome(CollectionElement collectionElement, CollectionContext context) {

        boolean isHome = false;
        // context and its drawer collection must be non-null.
        Collection topLevelCollection = context.getDrawerCollection();
        // With no leading chunk, any element counts as home.
        if (topLevelCollection.getLeadingChunk() == null) {
            isHome = true;
        } else {

            ISignalingPagedChunk leadingPagedChunk = topLevelCollection.getLeadingChunk();
            // An empty chunk, or a null first element, means the element is not home.
            if (leadingPagedChunk.currentViewableSize() > 0) {
                CollectionElement firstElementInTopLevelCollection = leadingPagedChunk.getViewableElement(0);
                if (firstElementInTopLevelCollection != null) {
                    isHome = firstElementInTopLevelCollection.equals(collectionElement);
                }
            }

        }

        return isHome;

    }


    /**
     * Tracks the impression of a single content element in a Collection
     */
    public void trackImpression(CollectionElement collectionElement) {

        // Impressions use their own metrics objects, so the cached collection state and
        // getStateData are not changed.
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(collectionElement);

        CollectionMetrics colMetrics = new CollectionMetrics();
        colMetrics.setMetrics(collectionElement);

        _tracker.trackAction("CollectionImpression",
                             nestedMetrics.getMapForObject(),
                             colMetrics.getMapForObject(),
                             _referralMetrics.getMapForObject());
    }


    /**
     * Tracks the start of downloading a collection.
     */
    public void trackDownloadStart(Collection collection) {

        // Download events build new STATIC metrics and never touch the cached state.
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadStart", metrics.getMapForObject());
    }


    /**
     * Tracks a successful completion of downloading a collection.
     */
    public void trackDownloadCompleteByPinning(Collection collection) {

        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadComplete", metrics.getMapForObject());
    }


    /**
     * Tracks the termination of downloading a collection due to User Cancellation.
     */
    public void trackDownloadTerminatedByUserCancellation(Collection collection) {

        trackDownloadTerminated(collection, "User Canceled");
    }


    /**
     * Tracks the termination of downloading a collection due to Error.
     */
    public void trackDownloadTerminatedByError(Collection collection) {

        trackDownloadTerminated(collection, "Download Error");
    }


    /**
     * Tracks the termination of downloading a collection due to insufficient storage.
     */
    public void trackDownloadTerminatedByNoStorage(Collection collection) {

        trackDownloadTerminated(collection, "No Storage Available");
    }


    /**
     * Tracks the terminated download of a collection with an error message.
     */
    private void trackDownloadTerminated(Collection collection, String error) {

        // error is one of the three fixed labels passed by the public trackDownloadTerminatedBy...
        // methods.
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("error", error);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadTerminated", metrics.getMapForObject());
    }


    /**
     * Returns the last Collection state data set in this event class.
     */
    public Map<String, Object> getStateData() {

        // This is the live cached map that BannerEvents attaches to its events. It reflects the
        // last scroll, view, open or update.
        return _collectionMetrics.getMapForObject();
    }


    public void updateMetrics(Collection collection) {
        // Overwrites the cached state without sending any event.
        _collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    }

    public void updateSearchMetrics(String searchTerm) {
        // Only the cached state changes; nothing is tracked.
        _collectionMetrics.setSearchCollectionMetrics(searchTerm);
    }

    public void clearCachedCollectionMetrics() {
        _collectionMetrics.clearMetrics();
    }

}
