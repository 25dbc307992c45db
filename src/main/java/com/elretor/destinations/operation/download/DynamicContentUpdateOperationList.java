/*
 * Builds the ordered list of refresh steps that bring one piece of dynamic content up to date,
 * each step pairing a check from the injected ArticleViewUtils with the refresh call it guards.
 * Non-article content gets a single metadata refresh. An Article also gets collection-entitlement,
 * product-id and article-entitlement refreshes, in that order. The checks run lazily against the
 * fields captured in the constructor, so the injected helper must be in place before the items are
 * evaluated.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.collectionview.controller.ArticleViewUtils;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

public class DynamicContentUpdateOperationList extends OperationList {

    /**
     * Filled by the generated members injector, not by the constructor; every item check
     * dereferences it, so it has to be injected before the results of getItems are used.
     */
    @Inject
    ArticleViewUtils _articleViewUtils;

    private final Collection _collection;
    private final DynamicContent _dynamicContent;


    /**
     * Both references are kept as given; the collection is only consulted by the article-only
     * steps.
     */
    public DynamicContentUpdateOperationList(DynamicContent dynamicContent, Collection collection) {
        _collection = collection;
        _dynamicContent = dynamicContent;
    }

    @Override
    protected OperationListItem[] getItems() {

        // Needed for every content type, so it is created before the type split and always sits
        // first in the array.
        OperationListItem refresh = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                return _articleViewUtils.needsRefresh(_dynamicContent);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s", _dynamicContent.getId());
                return _dynamicContent.refresh();
            }
        };

        OperationListItem[] items;
        // The casts to Article in the branch below depend on this test; a DynamicBanner or any
        // other non-article yields a one-element array.
        if (!(_dynamicContent instanceof Article)) {
            items = new OperationListItem[] {refresh};
        } else {

            OperationListItem refreshCollectionEntitlements = new OperationListItem() {

                @Override
                public boolean needsToPerformOperation() {
                    return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection, (Article) _dynamicContent);
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                    DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating collection entitlements for %s", _collection.getId());
                    return _collection.refreshEntitlements();
                }
            };

            OperationListItem refreshArticleProductIds = new OperationListItem() {

                @Override
                public boolean needsToPerformOperation() {
                    // Both the collection and the content must report that an entitlement refresh
                    // is needed; if either does not, this step is skipped.
                    return _articleViewUtils.needsEntitlementRefresh(_collection) &&
                            _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                    DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article product ids for %s", _dynamicContent.getId());
                    return ((Article)_dynamicContent).refreshProductIds();
                }

                // Overrides the inherited default so that a failed product-id refresh is reported
                // as not terminal.
                @Override
                public boolean isFailureTerminal() {
                    return false;
                }
            };

            OperationListItem refreshArticleEntitlements = new OperationListItem() {

                @Override
                public boolean needsToPerformOperation() {
                    // Same two-part check as the product-id step, so these two steps are either
                    // both needed or both skipped.
                    return _articleViewUtils.needsEntitlementRefresh(_collection) &&
                            _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                    DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s", _dynamicContent.getId());
                    return _dynamicContent.refreshEntitlements();
                }
            };

            // Array order is the step order: metadata first, then collection entitlements, then
            // product ids, then article entitlements.
            items = new OperationListItem[] {refresh, refreshCollectionEntitlements, refreshArticleProductIds, refreshArticleEntitlements};
        }
        return items;
    }

    @Override
    public String getThreadDescription() {
        // Labels the worker thread with the content id rather than a fixed name.
        return _dynamicContent.getId();
    }
}
