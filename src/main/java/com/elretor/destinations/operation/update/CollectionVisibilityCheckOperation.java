/*
 * Refreshes only the content visibility of a filtered collection and fetches no new version. It
 * builds a minimal descriptor from the current entity's id and self href, then asks the
 * entitlement service for the visibility of the current restricted-content metadata and records
 * when that visibility expires. The reference is then pointed at the filtered collection the
 * entity factory returns for the descriptor.
 */
package com.elretor.destinations.operation.update;

import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.CollectionDescriptor;

import javax.inject.Inject;

public class CollectionVisibilityCheckOperation extends EntityUpdateCheckOperation
{
    @Inject
    EntitlementService _entitlementService;
    private UnversionedReference<FilteredCollection> _collection;

    public CollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection)
    {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void doWork() throws Throwable
    {
        FilteredCollection currentEntity = _collection.getCurrent();

        // The descriptor carries only the identity fields and the visibility, not a full
        // collection version.
        CollectionDescriptor desc = new CollectionDescriptor();
        desc.entityId = currentEntity.getEntityId();
        desc.selfHref = currentEntity.getEdsCollection().getSelfHref();
        desc.isSideloaded = false;

        desc.contentVisibilityResponse = _entitlementService.getContentVisibility(_collection.getCurrent().getRestrictedContentMetadataMap());
        if(desc.contentVisibilityResponse != null)
        {
            // The expiry is timestamp plus duration, for example 5000 + 600 = 5600. When the
            // response is null, the previous expiry is kept.
            _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
        }

        // The descriptor may map to an existing filtered collection or a new one. Either way it is
        // persisted before the reference is switched, and the reference is persisted last.
        FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);

        latestEntity.persist();
        _collection.setLatest(latestEntity);
        _collection.persist();
    }

    @Override
    public String getThreadDescription() {
        return _collection.toString();
    }
}
