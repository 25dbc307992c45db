package com.elretor.destinations.operation.update;

import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.exceptions.DistributionException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * This checks with a conditional request whether a shared resource has a newer version and records
 * the answer in the reference's auto-update flag.
 */
public class SharedResourceUpdateCheckOperation extends Operation
{
	@Inject SettingsService _settingsService;
	@Inject EntitlementHelper _entitlementHelper;
	private final UnversionedReference<SharedResource> _reference;
	private final Collection _parentCollection;

	public SharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> reference, Collection parentCollection)
	{
		super(true);
		_reference = reference;
		_parentCollection = parentCollection;
	}

	//The work done by this operation is to make a lightweight request to see if an update is available and to mark the reference accordingly. It does not
	//download the new version.
	@Override
	public void doWork() throws IOException, DistributionException, SQLException
	{
		// The check runs only when the reference isn't already flagged. A flagged reference gets
		// no request and is not persisted again.
		if (!_reference.shouldTryAutoUpdate()) {
			SharedResource latest = _reference.getLatest();

			String lastModified = latest.getLastModified();
			if (null == lastModified) {
				//There is no way to check if the version we have has been updated or replaced, so mark an update as required.
				DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is missing a last modified date. Needs update. %s", _reference.getEntityId());
				_reference.setTryAutoUpdate(true);
				_reference.persist();
			} else {
				String latestVersionHref = latest.getLatestVersionHref();
				if (null == latestVersionHref) {
					//Legacy shared resources do not have a latest link for us to check.
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is a legacy type that is missing a latest link. No update necessary. %s", _reference.getEntityId());
				} else {
					//Make a request to see if the shared resource version we have, based on the "latest" link, can be replaced by a newer version. This is done via the lastModified date of what
					//	we have locally.
					String url = _settingsService.createDeliveryUrl(latestVersionHref);

					// If-Modified-Since makes the server answer 304 when the local copy is current
					// and 200 when it has changed. The stored lastModified string is sent
					// unchanged.
					Map<String, String> additionalHeaders = new HashMap<>();
					additionalHeaders.put("If-Modified-Since", lastModified);
					EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performBasicHttpRequest(url, latest, _parentCollection, additionalHeaders);
					try {
						int statusCode = tokenResponse.response.code();
						if (200 == statusCode) {
							//We got a 200, meaning there is a new version of the shared resource.
							DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Old version's modified date is %s. Update is available for %s", lastModified, latest.getSelfHref());
							_reference.setTryAutoUpdate(true);
						} else if (304 == statusCode) {
							//We got a 304, meaning the shared resource we already have is the most recent version.
							DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Most recent version's modified date is %s. Update is not available for %s", lastModified, latest.getSelfHref());
							_reference.setTryAutoUpdate(false);
						} else {
							//Something has gone wrong.
							throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
								"Invalid response", null, tokenResponse.requestUrl, statusCode);
						}

						// The reference is persisted only after a 200 or a 304, because other
						// statuses throw before reaching this line.
						_reference.persist();
					}
					finally {
						// Closing the body in finally releases it even when the status check
						// throws.
						ResponseBody body = tokenResponse.response.body();
						if (body != null) {
							body.close();
						}
					}
				}
			}
		}
	}
}
