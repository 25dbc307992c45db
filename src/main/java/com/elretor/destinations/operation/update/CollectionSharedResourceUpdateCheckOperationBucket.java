/*
 * Offers the same per-collection shared-resource update checks as a bucket of items for
 * OperationBucket to drive. getItems reads the collection's shared resources anew on each call and
 * wraps each reference in an item. An item reports work only when its reference is not flagged to
 * try an auto update, and submitting it requests a SHARED_RESOURCE_UPDATE_CHECK from the operation
 * manager and resumes it. The success, failure and initial-progress hooks do nothing here.
 */
package com.elretor.destinations.operation.update;

import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.FileListDownloadProgress;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationBucket;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationTaskType;
import com.elretor.destinations.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CollectionSharedResourceUpdateCheckOperationBucket extends OperationBucket {
    private final Collection _collection;
    private final OperationFactory _operationFactory;
    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperationBucket(final Collection collection,
                                                              OperationFactory operationFactory,
                                                              SharedResourceUtils sharedResourceUtils) {
        _collection = collection;
        _operationFactory = operationFactory;
        _sharedResourceUtils = sharedResourceUtils;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        // The lookup runs on every getItems call, so the items reflect the collection's references
        // at that moment.
        final Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils.getSharedResourcesInCollection(_collection);
        final List<OperationBucketItem> items = new ArrayList<>();
        for (final UnversionedReference<SharedResource> reference : sharedResources) {
            items.add(new OperationBucketItem() {
                @Override
                public boolean needsToPerformOperation() {
                    // Same skip rule as CollectionSharedResourceUpdateCheckOperation: a reference
                    // flagged to try an auto update needs no check.
                    return !reference.shouldTryAutoUpdate();
                }

                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                    // The progress listener is not passed on, and the last argument is true,
                    // unlike the fan-out operation, which passes false.
                    Operation op = _operationManager.requestOperation(
                            OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
                            reference,
                            new SharedResourceUpdateCheckOperationCreator(reference, _collection, _operationFactory),
                            true);
                    // The manager can return null; in that case nothing is resumed and null goes
                    // back to the bucket.
                    if(op != null){
                        op.resume();
                    }
                    return op;
                }
            });
        }

        // An array sized to the list is filled in place; a collection with no shared resources
        // yields an empty array.
        return items.toArray(new OperationBucketItem[items.size()]);
    }

    @Override
    protected void onOperationSuccess() {
    }

    @Override
    protected void onOperationFailure() {
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // No initial progress is supplied to the bucket.
        return null;
    }
}
