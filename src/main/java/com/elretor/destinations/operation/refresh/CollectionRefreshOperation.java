package com.elretor.destinations.operation.refresh;

import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

/**
 * An operation that performs a refresh of an Collection from the server.
 */
public class CollectionRefreshOperation extends EntityRefreshOperation{
    /**
     * Collection mo for the Collection to be refreshed
     */
    private final Collection _collection;  
    /**
     * This field is set by injection after construction, so it is still null inside the
     * constructor.
     */
    @Inject CollectionDependencyHelper _helper;    

    /**
     * Creates an CollectionRefreshOperation
     * @param collection - the Collection to be refreshed
     */
    public CollectionRefreshOperation(Collection collection){
        super(collection);
        _collection = collection;
    }  

    /**
     * Perform the dependencies check.
     */
    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
    	// The last argument is true when the descriptor has no content visibility map, whether the
    	// response itself or only its map is null. The third argument is always false here.
    	_helper.updateDependencies((CollectionDescriptor)newDesc, _collection, false, ((CollectionDescriptor) newDesc).contentVisibilityResponse == null || ((CollectionDescriptor) newDesc).contentVisibilityResponse.contentVisibilityMap == null);
    }
}
