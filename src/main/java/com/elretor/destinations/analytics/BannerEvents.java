package com.elretor.destinations.analytics;

import com.elretor.destinations.analytics.metrics.BannerMetrics;
import com.elretor.destinations.analytics.metrics.ReferralMetrics;
import com.elretor.destinations.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Collection of all possible Banner related Analytics events.
 */
@Singleton
public class BannerEvents {


    @Inject
    AnalyticsTracker _tracker;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    ReferralMetrics _referralMetrics;

    private BannerMetrics _bannerMetrics = new BannerMetrics();

    /**
     * Constructor.
     */
    @Inject
    public BannerEvents() {
    }


    /**
     * Tracks a click on a banner.
     * <p/>
     * This will track both a banner click and it's referral to the collection that it came from (parentCollectionElement).
     */
    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
        // A new BannerMetrics is built for each click, so one banner's data does not carry into
        // the next event.
        BannerMetrics bannerMetrics = new BannerMetrics();
        bannerMetrics.setMetrics(collectionElement);

        // The referral is set on the shared ReferralMetrics before tracking, so this click is
        // attributed to the parent collection. Later events that read the same instance see this
        // referral too.
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);

        // The collection state is whatever CollectionEvents last cached from a view, open, scroll
        // or update, not from collectionElement.
        _tracker.trackAction("BannerClick",
                             bannerMetrics.getMapForObject(),
                             _collectionEvents.getStateData(),
                             _referralMetrics.getMapForObject());
    }


    /**
     * Tracks the impression of a single content element in a Collection
     */
    public void trackImpression(CollectionElement collectionElement) {

        // Impressions leave the referral unchanged, so they report the referral from the last
        // click or scroll.
        BannerMetrics _bannerMetrics = new BannerMetrics();
        _bannerMetrics.setMetrics(collectionElement);

        _tracker.trackAction("BannerImpression",
                             _bannerMetrics.getMapForObject(),
                             _collectionEvents.getStateData(),
                             _referralMetrics.getMapForObject());
    }


}
