/*
 * Carries a thumbnail's down-sampled URL together with its content element, its parent collection
 * and its original URL, so DpsContentElementFetcher can look for a pinned copy before downloading.
 */
package com.elretor.destinations.glide;

import com.bumptech.glide.load.model.GlideUrl;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.FilteredCollection;

public class DpsGlideUrl extends GlideUrl {

    private final String _originalUrl;
    private final String _downSampledUrl;
    private final ContentElement _contentElement;
    private final FilteredCollection _parentCollection;

    public DpsGlideUrl(ContentElement contentElement,
                       FilteredCollection parentCollection,
                       String downSampledUrl,
                       String originalUrl) {
        // The down-sampled URL is passed to GlideUrl, so the inherited cache key and the string
        // URL both describe the down-sampled image.
        super(downSampledUrl);
        this._contentElement = contentElement;
        this._parentCollection = parentCollection;
        this._originalUrl = originalUrl;
        this._downSampledUrl = downSampledUrl;
    }

    public ContentElement getContentElement() {
        return _contentElement;
    }

    public FilteredCollection getParentCollection() {
        return _parentCollection;
    }

    /**
     * Builds a temporary GlideUrl from the original URL only to reuse its cache-key rules. It
     * returns null when there is no original URL, and the fetcher then skips its second lookup.
     */
    public String getOriginalCacheKey() {
        String cacheKey = null;
        if (_originalUrl != null) {
            GlideUrl origGlideUrl = new GlideUrl(_originalUrl);
            cacheKey = origGlideUrl.getCacheKey();
        }
        return cacheKey;
    }

    @Override
    public String toStringUrl() {
        return _downSampledUrl;
    }
}
