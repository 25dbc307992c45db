/*
 * Brings one piece of dynamic content in a collection up to date and then downloads it, as two
 * list items. The first starts an update operation when the content is only a shell, or is an
 * Article that ArticleViewUtils says needs updating. The second starts a
 * DynamicContentDownloadAndParseOperationBucket when the content, or any of its shared resources,
 * is missing or due for an update. Both operations come from the injected OperationFactory, so
 * injection must finish before the items are asked for work.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.collectionview.controller.ArticleViewUtils;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.OperationProgress;

import java.io.FileNotFoundException;
import java.util.List;

import javax.inject.Inject;

/**
 * Handle the lifecycle of a DynamicContent Update and Download OperationList.
 */
public class DynamicContentUpdateAndDownloadOperationList extends OperationList {
    /**
     * Both injected fields stay null until the inject adapter fills them, and they are read only
     * inside the item callbacks.
     */
    @Inject
    ArticleViewUtils _articleViewUtils;

    @Inject
    OperationFactory _operationFactory;

    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final boolean _isPrefetch;

    /* Lifecycle */

    public DynamicContentUpdateAndDownloadOperationList(
            final Collection collection,
            final CollectionElement collectionElement,
            final DynamicContent dynamicContent,
            final boolean isPrefetch) {

        _collection = collection;
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;

        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationListItem[] getItems() {
        final OperationListItem update = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Because && binds tighter than ||, this reads as isShell() || (Article &&
                // needsUpdateOperation). A shell of any type always updates, and ArticleViewUtils
                // is consulted only for Articles that are not shells.
                return _dynamicContent.isShell()
                        || _dynamicContent instanceof Article &&
                        _articleViewUtils.needsUpdateOperation(
                                (Article) _dynamicContent,
                                _collection);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                final Operation op = _operationFactory.createDynamicContentUpdateOperationList(_dynamicContent, _collection);
                op.start();
                return op;
            }
        };

        final OperationListItem downloadAndParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                /*
                 * Only download content on a PREFETCH if the user is already entitled to it.
                 */
                if (_isPrefetch && !_dynamicContent.isEntitled()) {
                    return false;
                }
                // Entitlement is checked first, so a prefetch of content the user is not entitled
                // to returns false even when nothing is installed.
                if (!_dynamicContent.isInstalled() || !_dynamicContent.isParsed()) {
                    return true;
                }

                // Once the content is installed and parsed, any shared resource that wants an
                // auto-update, or whose current version is not installed, is enough to run the
                // bucket. An empty list returns false.
                final List<DynamicContentSharedResource> sharedResources = _dynamicContent.getSharedResources();
                for (final DynamicContentSharedResource contentSharedResource : sharedResources) {
                    if (contentSharedResource.getSharedResource().shouldTryAutoUpdate() || !((SharedResource) contentSharedResource.getSharedResource().getCurrent()).isInstalled()) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                // The bucket receives the same prefetch flag, which also makes it skip its
                // shared-resource scan when the manifest JSON is current.
                final Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(_dynamicContent, _collectionElement, _isPrefetch);
                op.start();
                return op;
            }
        };

        return new OperationListItem[]{
                update,
                downloadAndParse,
        };
    }
}
