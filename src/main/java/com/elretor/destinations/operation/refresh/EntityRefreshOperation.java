/*
 * Refreshes one entity from the delivery server. doWork builds the request URL from the entity's
 * link, sends a metadata request with the entity's versioned mime type, checks the reply and
 * parses it into a descriptor. A descriptor for the same entity, or for a search collection,
 * updates the entity in place. Any other descriptor becomes a new persisted entity, which the
 * unversioned reference then marks as latest. Subclasses hook in through processDependencies, and
 * the injected fields must be filled before doWork runs.
 */
package com.elretor.destinations.operation.refresh;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.DynamicContentDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.VersionedEntityMimeTypes;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.PerformanceLogger;

import javax.inject.Inject;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An operation that refreshes an entity
 */
public class EntityRefreshOperation extends Operation<OperationProgress>
{
	private final Entity _entity;
	@Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject LoggingService _loggingService;
    @Inject EntitlementHelper _entitlementHelper;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;
    @Inject EntityDeliveryServiceParser _entityParser;

	
	/**
	 * Creates an <code>EntityRefreshOperation</code>
	 * @param entity - the ModelObject to refresh
	 */
	public EntityRefreshOperation(Entity entity)
	{
        super(true);
		_entity = entity;
	}
	
	/**
	 * Return a human readable description of the Task or Action for
	 * viewing in the application threads state.
	 */
    @Override
	public String getThreadDescription()
	{
		return _entity.toString();
	}
	
	/**
	 * Refreshes the object with new data from the server
	 */
    @Override
	protected void doWork() throws Throwable
	{
    	DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));
    	DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Started: %s", DpsLog.getName(_entity));
    	// Start and end timestamps use the same group and label, built from the prefix, the
    	// ENTITY_ID marker, the entity id and the id, so the two calls pair up. Publications are
    	// timed under their own group.
    	if(MainApplication.isPerformance()){
    		if(_entity instanceof Publication){
        		PerformanceLogger.startTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
    		}else{
        		PerformanceLogger.startTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
    		}
    	}
		
		String selfLink = _entity.getSelfHref();
		String latestHref = _entity.getLatestVersionHref();
		// Only a Collection switches to its latest-version link; any other entity, or a Collection
		// without such a link, keeps its self link.
		if (_entity instanceof Collection && latestHref != null)
		{
			// A Collection is refreshed from its latest version when one is known.
			selfLink = latestHref;
		}

		// Taken before the request is sent, so the token expiry is converted relative to the
		// moment the request left.
		long requestTimestamp = System.currentTimeMillis();
        final String requestUrl =  _settingsService.createDeliveryUrl(selfLink);
		// The same mime type is sent with the request and checked against the reply's content type
		// below.
		String mimeType = _versionedMimeTypes.getMimeType(_entity);
		EntitlementHelper.TokenResponse response = _entitlementHelper.performMetadataHttpRequest(requestUrl, _entity, mimeType);
    	DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));
    	DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Response: %s", DpsLog.getName(_entity));

    	if(MainApplication.isPerformance()){
        	if(_entity instanceof Publication){
        		PerformanceLogger.endTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
        	}else{
        		PerformanceLogger.endTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
        	}
    	}

		// Fetched before the try so that the finally block closes the body on every exit,
		// including a thrown DistributionException.
		ResponseBody responseBody = response.response.body();
		try
		{
			// A reply is rejected if its status is not successful or its content type doesn't
			// match the requested mime type. createDistributionException only logs and builds the
			// exception; it is thrown here.
			if(!response.response.isSuccessful() || !_httpUtils.isContentTypeValid(response.response, mimeType))
			{
	            DistributionException exception = createDistributionException(response.requestUrl, response.response);
                throw exception;
			}
			
			EntityDescriptor descriptor = _entity.jsonToDescriptor(responseBody.byteStream());
	    	DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));
	    	DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Parsed: %s", DpsLog.getName(_entity));
	    	

        	// A null descriptor skips all updates, but the body is still closed and the completion
        	// logs still run.
        	if (descriptor != null)
        	{
	    		descriptor.edgeAuthToken = response.response.header("x-dps-edgeauth-token");
	    		// The expiry header is parsed as a long, so the reply must carry it as a number
	    		// whenever a descriptor is parsed.
	    		descriptor.edgeAuthTokenExpiration = Long.valueOf(response.response.header("x-dps-edgeauth-expires-at"));
	    		descriptor.edgeAuthTokenScope = response.response.header("x-dps-edgeauth-scope");
	    		// Combines the request start time with the server's Date header to turn the token
	    		// expiry into a timestamp and a duration on the descriptor.
	    		_entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(descriptor, requestTimestamp, _httpUtils.getMillisecondsFromDateHeader(response.response));
	    		
	    		//Check dependencies
	    		processDependencies(descriptor);

	    		boolean isSearch = _entity instanceof Collection && ((Collection)_entity).isSearch();
	    		if( _entity.isSame(descriptor) || isSearch )
	    		{
	    			//The same entity (or a search collection) is updated in place
	    			_entity.updateWith(_key, this, descriptor, false);
	    			_entity.persist();
	    		}
	    		else
	    		{
                    //Getting a dynamic entity means there was a distribution exception
	    			if(descriptor instanceof DynamicContentDescriptor) {
	                    // On the new-version path, a dynamic content descriptor is treated as a
	                    // bad response, with the same logging as a failed status.
	                    DistributionException exception = createDistributionException(response.requestUrl, response.response);
	                    throw exception;
                    }

	    			//Create or get the entity for the new version
	    			Entity entity = _entityFactory.getOrCreateEntity(descriptor);
		    	    entity.persist();

		    	    //Get the unversioned reference
		    	    UnversionedReference<Entity> ref = (UnversionedReference<Entity>)
		    	            UnversionedReference.getDao().queryForId(_entity.getEntityId());

		    	    // A missing reference is created only when the new entity is unversioned; a
		    	    // versioned entity with no reference leaves no latest link set.
		    	    if (ref == null && !entity.isVersioned()) {
                        ref = _entityFactory.getOrCreateUnversionedReference(_entity.getEntityId(), _entity);
                    }

		    	    if(ref != null){
                        //Make the new entity the latest
                        ref.setLatest(entity);
                    }  
	    		}
        	}
		}
		finally
		{
			if (responseBody != null)
			{
				responseBody.close();
			}
		}

	    // Reached only when nothing above threw.
	    DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));
	    DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Done: %s", DpsLog.getName(_entity));
	}

    /**
     * Builds the exception without throwing it. For a reply with status 404, the payload's
     * httpStatusCode is "404", and the same code goes into the BAD_RESPONSE exception together
     * with the message.
     */
    private DistributionException createDistributionException(String requestUrl, Response response) {
        String message = "Invalid EDS response: " + response.toString();
        LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
        clientEventPayload.httpStatusCode = Integer.toString(response.code());
        clientEventPayload.message = message;
        _loggingService.createLogBuilder()
                .setEntityId(_entity.getId())
                .setClientEvent(LoggingService.ClientEvent.UpdateError)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                .setPayload(clientEventPayload)
                .send();

        return new DistributionException(ViewerExceptionCode.BAD_RESPONSE, message, null, requestUrl, response.code());
    }

	/**
	 * Override this method to process specific dependencies of the new descriptor
	 * before the entity is updated.
	 */
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
	}
}
