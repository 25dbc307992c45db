package com.elretor.destinations.analytics;

import com.elretor.destinations.analytics.metrics.AdMetrics;
import com.elretor.destinations.analytics.metrics.AppMetrics;
import com.elretor.destinations.analytics.metrics.ArticleMetrics;
import com.elretor.destinations.analytics.metrics.ContentMetrics;
import com.elretor.destinations.analytics.metrics.MeteredMetrics;
import com.elretor.destinations.analytics.metrics.ReferralMetrics;
import com.elretor.destinations.analytics.metrics.SearchMetrics;
import com.elretor.destinations.analytics.metrics.ShareMetrics;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.joins.CollectionElement;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles the interaction of articles for any available events of
 * tracker such as Clicked, View, Share and Scrolled.
 * 
 */
@Singleton
public class ArticleEvents {
    
    @Inject
    AnalyticsTracker _tracker;
    
    @Inject
    CollectionEvents _collectionEvents;
    
    @Inject
    ReferralMetrics _referralMetrics;
    
    @Inject
    SearchEvents _searchEvents;
    
    @Inject
    SettingsService _settingsService;
    
    @Inject
    public ArticleEvents() { }

    /**
     * Tracks the scroll event for a specific collection element
     * @param collectionElement the collectionElement for which the event is tracked
     */
    public void trackScroll(CollectionElement collectionElement) {
        // Referral metrics are set first because trackArticleEvent reads them while building its
        // maps.
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);
        
        trackArticleEvent("ArticleScroll", collectionElement, false);
    }
    
    /**
     * Tracks the click event on an article
     * @param collectionElement the collection element whose article is clicked
     */
    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
        // The referral comes from the parent element, not from the clicked element.
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        
        trackArticleEvent("ArticleClick", collectionElement, false);
    }
      
    /**
     * Tracks the view (state) of an article
     * @param collectionElement the collection element whose article is viewd
     */
    public void trackView(CollectionElement collectionElement) {
        // View is the only article event sent as a state. The page name comes from the article or
        // ad metrics.
        trackArticleEvent("ArticleView", collectionElement, true);
    }

    /**
     * Tracks the preview of an article
     * @param contentElement the content element whose article is previewed
     * @param timeSpentInPreview time spent in the preview of  article
     */
    public void trackPreview(ContentElement contentElement, double timeSpentInPreview) {
        
        // instanceof is false for null, so a null element is only logged.
        if(contentElement instanceof Article) {
            
            ContentMetrics contentMetrics = new ContentMetrics();
            contentMetrics.setMetrics(contentElement);
            
            MeteredMetrics meteredMetrics = new MeteredMetrics();
            meteredMetrics.setDwellTime(timeSpentInPreview);
                 
            if(contentElement.isAd()) {
                AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(contentElement);
            
                // Later maps overwrite earlier ones on duplicate keys, so meteredMetrics wins over
                // the others.
                _tracker.trackAction("ArticlePreview",
                        adMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(),
                        meteredMetrics.getMapForObject());
            } else {
                      
                ArticleMetrics articleMetrics = new ArticleMetrics();
                articleMetrics.setMetrics(contentElement);
            
                _tracker.trackAction("ArticlePreview",
                        articleMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(),
                        meteredMetrics.getMapForObject());
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }
    
    /**
     * Tracks the social share that happened for a specific article
     * @param collectionElement the collection element which is shared
     * @param socialNetworkName the social-network channel name
     */
    public void trackSocialShare(CollectionElement collectionElement, String socialNetworkName) {
        
        // A null element leaves content null. Nothing is sent and nothing is logged.
        ContentElement<?> content = null;
        
        if(collectionElement != null) {
            content = collectionElement.getContentElement();            
        }
        
        if(content instanceof Article) {
            ShareMetrics shareMetrics = new ShareMetrics();
            shareMetrics.setMetrics(socialNetworkName);
            
            ArticleMetrics articleMetrics = new ArticleMetrics();
            articleMetrics.setMetrics(content);
            
            // Only the share event carries app metrics.
            AppMetrics appMetrics = new AppMetrics(_settingsService.getProjectId());
            _tracker.trackAction("SocialShare",
                    shareMetrics.getMapForObject(),
                    articleMetrics.getMapForObject(),
                    _referralMetrics.getMapForObject(),
                    appMetrics.getMapForObject());
        }
    }
    
    /**
     * Tracks the impression of a particular article
     * @param collectionElement the collection element whose article is viewed
     */
    public void trackImpression(CollectionElement collectionElement) {
        trackArticleEvent("ArticleImpression", collectionElement, false);
    }
    
    /**
     * Common method for tracking different events that are associated with the article tracker
     * @param eventName name of the event that is used in adobe for event tracking
     * @param collectionElement the collection element whose article is viewed
     * @param isState boolean specifying if the actual tracker is a state or action
     */
    private void trackArticleEvent(String eventName, CollectionElement collectionElement, boolean isState) {        
        ContentMetrics contentMetrics = new ContentMetrics();
        // collectionElement must not be null, because its index is read just below before any null
        // check.
        contentMetrics.setMetrics(collectionElement);
        
        SearchMetrics searchMetrics = new SearchMetrics();
        // The term is collected for every event but sent only for search collections.
        searchMetrics.setData("term", _searchEvents.getSearchTerm());
        // Positions are 1-based: index 0 gives position 1.
        searchMetrics.setSearchPosition(collectionElement.getIndex()+1);
        
        ContentElement<?> content = null;
        
        if(collectionElement != null) {
            content = collectionElement.getContentElement();            
        }
        
        if(content instanceof Article) {
            Map<String, Object> mapsToSend = null; //Maps of objects which needs to be sent to library
            String stateName = null; //Name of the state that needs to be sent in case of state event was tracked
            
            if(content.isAd()) {
                AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(content);
                
                stateName = adMetrics.getPageName();
                
                // The cache reset and search metrics update run before getStateData is evaluated
                // in the call below, so any change they make is included in the state data.
                if (collectionElement.getCollection().isSearch()) {  
                	_searchEvents.resetCachedContentElement();
                	_collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
                    
                    // combineMetrics is static, and calling it through _tracker does not depend on
                    // the instance.
                    mapsToSend = _tracker.combineMetrics(adMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject(),
                            searchMetrics.getMapForObject());
                } else {
                    mapsToSend = _tracker.combineMetrics(adMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject());
                }
                
            } else {
                ArticleMetrics articleMetrics = new ArticleMetrics();
                articleMetrics.setMetrics(content);
                
                stateName = articleMetrics.getPageName();
                
                if (collectionElement.getCollection().isSearch()) {
                	_searchEvents.resetCachedContentElement();
                	_collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());
                    
                    mapsToSend = _tracker.combineMetrics(articleMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject(),
                            searchMetrics.getMapForObject());
                } else {
                    // This path omits search metrics, like the non-search ad branch.
                    mapsToSend = _tracker.combineMetrics(articleMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject());
                }
                
            }
            
            //Call either trackAction or trackState depending upon isState
            if (isState) {
                // The page name becomes pageName, and eventName is written to "dps.state" and
                // "dps.event".
                _tracker.trackState(eventName, stateName, mapsToSend);
            }
            else {
                // The merged map is passed as a single vararg, so trackAction copies it into a new
                // map.
                _tracker.trackAction(eventName, mapsToSend);
            }
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }
}
