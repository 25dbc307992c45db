/*
 * Looks up the shared resources referenced by one collection and fans out update checks for them.
 * For each reference not already flagged to try an automatic update, it asks the operation manager
 * for a SHARED_RESOURCE_UPDATE_CHECK keyed by that reference, handing over a
 * SharedResourceUpdateCheckOperationCreator so the manager can build the check only when it needs
 * one. This operation does no checking itself, and the collection id serves as its thread
 * description.
 */
package com.elretor.destinations.operation.update;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationTaskType;
import com.elretor.destinations.utils.SharedResourceUtils;

import java.util.Set;

public class CollectionSharedResourceUpdateCheckOperation extends Operation {
    private final Collection _collection;
    private final OperationFactory _operationFactory;
    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperation(final Collection collection,
                                                        final OperationFactory operationFactory,
                                                        final SharedResourceUtils sharedResourceUtils) {
        // Passes false to the Operation base constructor; what that flag controls is defined in
        // the base class.
        super(false);
        _collection = collection;
        _operationFactory = operationFactory;
        _sharedResourceUtils = sharedResourceUtils;
    }

    @Override
    protected void doWork() throws Throwable {
        Set<UnversionedReference<SharedResource>> sharedResources =
                _sharedResourceUtils.getSharedResourcesInCollection(_collection);

        DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                "Checking for shared resource updates. Found %d shared resources in collection %s",
                sharedResources.size(),
                _collection.getId());

        // An empty set writes only the log line above and requests nothing.
        for (final UnversionedReference<SharedResource> reference : sharedResources) {
            // The log states that a reference flagged to try an auto update already needs an
            // update, so no check is requested for it.
            if (reference.shouldTryAutoUpdate()) {
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                        "Shared resource needs update. Skipping update check. %s",
                        reference.getEntityId());
            } else {
                // The final argument is false here, while the bucket variant passes true and also
                // resumes the returned operation; this loop discards the result.
                _operationManager.requestOperation(
                        OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
                        reference,
                        new SharedResourceUpdateCheckOperationCreator(reference,
                                _collection,
                                _operationFactory
                        ),
                        false
                );
            }
        }
    }

    @Override
    public String getThreadDescription() {
        return _collection.getId();
    }
}
