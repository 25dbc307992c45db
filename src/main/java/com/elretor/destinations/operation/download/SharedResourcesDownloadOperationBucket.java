/*
 * Builds the per-resource download steps for a set of shared resources that belong to one dynamic
 * content item within a collection. getItems turns each SharedResource in the constructor's list
 * into an OperationBucketItem. An item is skipped when its resource is already installed;
 * otherwise it creates and starts a download operation through the injected OperationFactory. The
 * factory must be injected before any item is submitted, and the success and failure hooks do
 * nothing here.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.FileListDownloadProgress;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationBucket;
import com.elretor.destinations.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationBucket extends OperationBucket {

    @Inject
    OperationFactory _operationFactory;

    private final Collection _collection;
    private final DynamicContent _dynamicContent;
    private final List<SharedResource> _sharedResources;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourcesDownloadOperationBucket(Collection collection, DynamicContent dynamicContent, List<SharedResource> sharedResources,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResources = sharedResources;
        _progressListener = progressListener;
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        return null;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        List<OperationBucketItem> itemList = new ArrayList<>();

        // Items keep the list's order, and an empty list yields an empty array. The list is read
        // when getItems runs, not when the bucket is built, so resources added to it before then
        // are included.
        for (final SharedResource sharedResource : _sharedResources) {
            itemList.add(new OperationBucketItem() {
                @Override
                public boolean needsToPerformOperation() {
                    // An installed resource produces no operation, so a bucket whose resources are
                    // all installed does no work.
                    return !sharedResource.isInstalled();
                }

                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener) throws Exception {
                    Operation op = _operationFactory.createSharedResourceDownloadOperationList(_collection, _dynamicContent, sharedResource, _progressListener);
                    // The operation is started before it is returned, so the caller always
                    // receives one that is already running.
                    op.start();
                    return op;
                }
            });
        }

        OperationBucketItem[] items = new OperationBucketItem[itemList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = itemList.get(i);
        }

        return items;
    }

    @Override
    protected void onOperationSuccess() {

    }

    @Override
    protected void onOperationFailure() {

    }

    @Override
    public String getThreadDescription() {
        // Reports the dynamic content id as the thread description, the same value
        // SharedResourcesDownloadOperationList uses for that content.
        return _dynamicContent.getId();
    }
}
