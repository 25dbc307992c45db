package com.elretor.destinations.operation.refresh;

import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.analytics.SearchEvents;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.operation.exceptions.ModelObjectException;

/**
 * An operation that performs a refresh of a search Collection from the server.
 */
public class SearchRefreshOperation extends CollectionRefreshOperation{
    /**
     * Collection mo for the Collection to be refreshed
     */
    private final Collection _collection;
    /**
     * These events objects are passed in through the constructor rather than injected.
     */
    private SearchEvents _searchEvents;
    private CollectionEvents _collectionEvents;

    /**
     * Creates an SearchRefreshOperation
     * @param collection - the Collection to be refreshed
     */
    public SearchRefreshOperation(Collection collection, SearchEvents searchEvents, CollectionEvents collectionEvents){
        super(collection);
        _collection = collection;
        _searchEvents = searchEvents;
        _collectionEvents = collectionEvents;
    }

    /**
     * Perform the dependencies check.
     */
    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        // The collection dependencies are updated first, so they have already run when an empty
        // result throws below.
        super.processDependencies(newDesc);

        CollectionDescriptor desc = (CollectionDescriptor) newDesc;            
        //Check if the Search Collection element list is of length 0.
        if (desc.elements.totalNumberOfItems <= 0) {
            _searchEvents.trackEmptySearchViewResults();
            _collectionEvents.clearCachedCollectionMetrics();
            throw new ModelObjectException(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS, "Elements list contain zero results", null);
        }else{
            ((CollectionDescriptor) newDesc).isSearch = true;
            ((CollectionDescriptor) newDesc).searchKeyword = _collection.getSearchKeyword();
            ((CollectionDescriptor) newDesc).selfHref = _collection.getSelfHref();
        }
    }
}
