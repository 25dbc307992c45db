package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.analytics.ArticleEvents;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.signal.SignalFactory;

/**
 * Shows a PDF (or raster) article that is not fit-to-screen: every page is scaled to the width of
 * the entity and the pages scroll freely, without snapping to pages, as the fixed-layout
 * controller does in fill-screen mode. Visibility arrives later through
 * setDistanceFromFocusArticle / setImmediateVisibility.
 */
public class PdfFitWidthArticleContentViewController extends FixedLayoutArticleContentViewController {

    public PdfFitWidthArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext, int distanceFromFocusArticle, SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(collectionContext, contentContext, distanceFromFocusArticle, false, signalFactory, collectionEvents, articleEvents);
    }

    @Override
    protected boolean isFitWidth() {
        return true;
    }
}
