/*
 * Read-only configuration a web view is built from: its kind, scaling, background and interaction
 * flags, both contexts, its id and its ContentElement.
 */
package com.elretor.destinations.webview;

import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.model.ContentElement;

public interface IDpsWebViewSetting {
    /**
     * JavascriptEventToViewerGesture.canScroll applies its content-description fallback only for
     * ARTICLE.
     */
    enum WebViewType {
        ARTICLE,
        OVERLAY,
        CARD,
        DIALOG
    }

    WebViewType getWebViewType();
    boolean scaleContentToFit();
    boolean useTransparentBackground();
    boolean userInteractionEnabled();
    CollectionContext getCollectionContext();
    DynamicContentContext getContentContext();
    String getWebViewId();

    /**
     * Get the associated ContentElement
     */
    ContentElement getContentElement();

    boolean isMigrated();
}
