/*
 * Sends overlay start, stop and link-click events to the shared analytics tracker, each tagged
 * with overlay, article and collection data. The constructor injects the tracker and then builds
 * the three metrics objects once. Every tracking call reuses their maps, so one tracker instance
 * is tied to one overlay in one article and collection element.
 */
package com.elretor.destinations.analytics;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.analytics.metrics.ArticleMetrics;
import com.elretor.destinations.analytics.metrics.CollectionMetrics;
import com.elretor.destinations.analytics.metrics.OverlayMetrics;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.joins.CollectionElement;

import javax.inject.Inject;

/**
 * Overlay analytics tracker.
 *
 */
public class OverlayTracker {

    @Inject
    AnalyticsTracker _tracker;

    protected Overlay _overlay;
    protected Article _article;

    protected OverlayMetrics _overlayMetrics;
    protected ArticleMetrics _articleMetrics;
    protected CollectionMetrics _collectionMetrics;

    /**
     * Constructor.
     */
    public OverlayTracker(Overlay overlay, Article article, CollectionElement collectionElement) {
        // Injection runs first so _tracker is set before any tracking method can be called; the
        // graph only fills fields here and never constructs OverlayTracker itself.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _overlay = overlay;
        _article = article;

        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
        _collectionMetrics = new CollectionMetrics(collectionElement);
    }

    /**
     * Overlay views are not tracked; this does nothing.
     */
    public void trackView() {
    }

    /**
     * Tracks the overlay start with the specified play mode.
     */
    public void trackStart(boolean isAutoplay) {

        // The two branches differ only in the engagement map, a shared constant for either auto
        // play or a user start, which is always passed third, between the article and collection
        // maps.
        if (isAutoplay) {
            _tracker.trackAction("OverlayStart",
                    _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(),
                    OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(),
                    _collectionMetrics.getMapForObject());
        }
        else {
            _tracker.trackAction("OverlayStart",
                    _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(),
                    OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(),
                    _collectionMetrics.getMapForObject());
        }
    }

    /**
     * Tracks the overlay stop.
     */
    public void trackStop() {
        _tracker.trackAction("OverlayStop",
                _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }

    /**
     * Tracks the overlay URL click event.
     */
    public void trackUrlClick(String url, AnalyticsTracker.UrlDestination urlDestination) {

        // Unlike the other events, the url and its destination go to a dedicated tracker method
        // rather than to trackAction.
        _tracker.trackURLClick(url,
            urlDestination,
            _overlayMetrics.getMapForObject(),
            _articleMetrics.getMapForObject(),
            _collectionMetrics.getMapForObject());
    }
}
