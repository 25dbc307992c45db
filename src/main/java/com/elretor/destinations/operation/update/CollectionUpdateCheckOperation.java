/*
 * Checks one filtered collection for a newer version and moves its reference to the resulting
 * entity. doWork fetches the latest descriptor, then fills its content visibility either from the
 * previous data or from the dependency helper. It stores the descriptor's edge auth token on the
 * current collection and processes dependencies only when no filtered collection exists yet for
 * the descriptor. Finally it persists the new entity and marks the reference updated. Search
 * collections are left untouched. _helper is field-injected and must be set before doWork runs.
 */
package com.elretor.destinations.operation.update;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.ContentVisibilityResponse;
import com.elretor.destinations.entitlement.EdgeAuthToken;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.FilteredCollectionData;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation
{
    @Inject
    CollectionDependencyHelper _helper;
    private UnversionedReference<FilteredCollection> _collection;
    private boolean _isTopLevelCollection;
    private boolean _forceVisibilityCheck;

    public CollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection, boolean isTopLevelCollection, boolean forceVisibilityCheck)
    {
        super(collection);
        _collection = collection;
        _isTopLevelCollection = isTopLevelCollection;
        _forceVisibilityCheck = forceVisibilityCheck;
    }

    @Override
    protected void doWork() throws Throwable
    {
        FilteredCollection currentCollection = _collection.getCurrent();
        // A search collection ends the operation at once, without logging or persisting anything.
        if (!currentCollection.isSearch()) {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(currentCollection));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(currentCollection));

            CollectionDescriptor desc = (CollectionDescriptor) getLatestVersion();

            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(currentCollection));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(currentCollection));

            // A null descriptor ends the operation with a Throwable, and the reference is not
            // changed.
            if (desc == null) {
                throw new Throwable("Get latest version did not produce a new descriptor.");
            }

            // Reuse the previously known content visibility when the descriptor is unchanged,
            // the visibility hasn't expired and no visibility check or auto update is requested
            if (!_forceVisibilityCheck && _collection.getLatest().getEdsCollection().isSame(desc)
                    && _collection.getVisibilityExpireTimestamp() > System.currentTimeMillis()
                    && !_collection.shouldForceAutoUpdate() && !_collection.shouldTryAutoUpdate())
            {
                FilteredCollectionData previousData = _collection.getLatest().getFilteredCollectionData();
                // Without previous data, the descriptor keeps the visibility response that
                // getLatestVersion produced.
                if (previousData != null)
                {
                    desc.contentVisibilityResponse = new ContentVisibilityResponse();
                    desc.contentVisibilityResponse.contentVisibilityMap = previousData.getVisibilityMap();
                    desc.contentVisibilityResponse.hash = previousData.getVisibilityHash();
                }
            }
            else
            {
                // A forced check, a changed descriptor, an expired visibility or a requested auto
                // update all lead here for a fresh visibility check.
                desc.contentVisibilityResponse = _helper.checkRestrictedContentVisibility(desc);
                if(desc.contentVisibilityResponse != null)
                {
                    // The expiry is timestamp plus duration, for example 1000 + 300 = 1300. The
                    // next run compares it against System.currentTimeMillis. A null response
                    // leaves the old expiry in place.
                    _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
                }
            }

            Collection edsCollection = currentCollection.getEdsCollection();
            // The token is refreshed on the current entity even when the descriptor is unchanged.
            edsCollection.setEdgeAuthToken(new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp, desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
            edsCollection.backgroundPersist();

            // When a filtered collection already exists for this descriptor, dependency processing
            // is skipped.
            if (!_entityFactory.hasFilteredCollection(desc)) {
                processDependencies(desc);
            }

            FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
            // The new entity is persisted before the reference points at it, and the reference is
            // persisted last, after the update is marked complete.
            latestEntity.persist();
            _collection.setLatest(latestEntity);
            _collection.setUpdateCompleted();
            _collection.persist();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(currentCollection));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(currentCollection));
        }
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        CollectionDescriptor cd = (CollectionDescriptor)newDesc;
        // The last argument is true when there is no visibility response or it has no map.
        _helper.updateDependencies((CollectionDescriptor)newDesc, _collection.getCurrent(), _isTopLevelCollection,
                cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
    }

    @Override
    public String getThreadDescription() {
        return _collection.toString();
    }
}
