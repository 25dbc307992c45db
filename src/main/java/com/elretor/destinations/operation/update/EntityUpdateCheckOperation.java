/*
 * Checks the delivery service for a newer version of an entity behind an unversioned reference and
 * records the outcome on that reference. doWork fetches the newest descriptor through
 * getLatestVersion, then compares it with the reference's current entity. If it is the same
 * version, only the edge-auth token is refreshed; if it is a different version, a new entity is
 * built through the factory and set as the reference's latest. processDependencies is an empty
 * hook that subclasses can override to prepare related entities before the new one is created. The
 * injected fields must be filled before doWork runs.
 */
package com.elretor.destinations.operation.update;

import com.google.common.base.Strings;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EdgeAuthToken;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.enums.EntityType;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.VersionedEntityMimeTypes;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.HttpUtils;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * Performs an update check. If a newer version is available, an entity is created for it
 * and set as the latest entity of the reference.
 */
public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress> {
	public EntityUpdateCheckOperation(UnversionedReference<T> entity) {
		super(true);

		_reference = entity;

		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Initialized: %s", DpsLog.getName(_reference.getCurrent()));
	}

	/**
	 * Actually performs the update back end work.
	 *
	 * @throws DistributionException
	 */
	@Override
	protected void doWork() throws Throwable {
		// The reference's current entity is read once here and used for both the comparison and
		// the log lines, even after setLatest changes the reference.
		T current = _reference.getCurrent();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(current));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(current));

		EntityDescriptor desc = getLatestVersion();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(current));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(current));

		// A null descriptor skips the comparison, and the reference is still marked as checked.
		if (desc != null) {
			// When the version is the same, only the token on the existing entity is renewed;
			// nothing new is created.
			if (current.isSame(desc)) {
				current.setEdgeAuthToken(new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp, desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
				current.backgroundPersist();
			} else if (!current.isSimilar(desc)) {
				// Dependencies are prepared only when the factory does not already hold an entity
				// for this descriptor.
				if (!_entityFactory.hasEntity(desc)) {
					processDependencies(desc);
				}

				T entity = (T) _entityFactory.getOrCreateEntity(desc);
				entity.persist();

				_reference.setLatest(entity);
			}
		}

		// This runs whether or not a newer version was found. It is skipped if getLatestVersion or
		// entity creation throws.
		_reference.setUpdateCompleted();
		_reference.persist();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(current));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(current));
	}

	protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException {
		String latestVersionHref = _reference.getCurrent().getLatestVersionHref();
		// When the current entity has no latest link, the link is built from its entity type, its
		// name and the configured segment.
		if (Strings.isNullOrEmpty(latestVersionHref)) {
			latestVersionHref = _httpUtils.createGetEntityHref(EntityType.parse(_reference.getCurrent()), _reference.getCurrent().getName(), _settingsService.getSegmentName());
		}

		// The time is taken before the request so the parser can compare it with the server's Date
		// header.
		long requestTimestampMillis = System.currentTimeMillis();

		String url = _settingsService.createDeliveryUrl(latestVersionHref);
		String mimeType = _versionedMimeTypes.getMimeType(_reference.getCurrent());

		EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _reference.getCurrent(), mimeType);

		ResponseBody body = tokenResponse.response.body();
		try {
			// Both a success status and the expected versioned content type are required; any
			// other response becomes a BAD_RESPONSE DistributionException carrying the status
			// code.
			if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, mimeType)) {
				EntityDescriptor desc = _reference.getCurrent().jsonToDescriptor(body.byteStream());
				desc.edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
				desc.edgeAuthTokenExpiration = Long.valueOf(tokenResponse.response.header("x-dps-edgeauth-expires-at"));
				desc.edgeAuthTokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");

				// doWork later reads the token timestamp and duration from this descriptor.
				long responseTimestampMillis = _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response);
				_entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, requestTimestampMillis,
					responseTimestampMillis);

				return desc;
			} else {
				throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response",
					null, tokenResponse.requestUrl, tokenResponse.response.code());
			}
		} finally {
			// The body is closed on both the success and the failure path.
			if (body != null) {
				body.close();
			}
		}
	}

	protected void processDependencies(EntityDescriptor newDesc) throws Throwable {

	}

	/**
	 * Gets a background thread description.
	 *
	 * @return The thread description.
	 */
	@Override
	public String getThreadDescription() {
		return _reference.toString();
	}

	/**
	 * These fields are set by the inject adapter after construction, so they cannot be used in the
	 * constructor.
	 */
	@Inject EntityFactory _entityFactory;
	@Inject VersionedEntityMimeTypes _versionedMimeTypes;
	@Inject EntitlementHelper _entitlementHelper;
	@Inject EntityDeliveryServiceParser _entityParser;
	@Inject HttpUtils _httpUtils;
	@Inject SettingsService _settingsService;

	private UnversionedReference<T> _reference;
}
