package com.elretor.destinations.entitlement;

import com.google.common.base.Strings;
import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.NameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This class is used for getting entitlements from a direct entitlement server
 *
 */
@Singleton
public class DirectEntitlementService {

	@Inject HttpUtils _httpUtils;
	@Inject SettingsService _settingsService;
	@Inject DeviceUtils _deviceUtils;
	@Inject DirectEntitlementParser _xmlParser;
	@Inject AnalyticsTracker _analyticsTracker;

	protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");

	@Inject
	public DirectEntitlementService() {}

	/**
	 * Signs in with the given credentials and returns the server's response.
	 *
	 * @param authenticationEndPoint the base url of the direct entitlement server
	 * @param email the username
	 * @param password the password
	 * @param bundleId the app id sent to the server
	 * @return the response; never null
	 * @throws IOException if the request fails
	 */
	public DirectEntitlementResponse getToken(String authenticationEndPoint, String email, String password, String bundleId) throws IOException {
		// Every path below ends with a non-null result. Only a failure of the HTTP call itself
		// escapes, as IOException.
		DirectEntitlementResponse result = null;

		// Empty or null credentials never reach the server, and the caller gets a default response
		// with code -1.
		if (!Strings.isNullOrEmpty(email) && !Strings.isNullOrEmpty(password)) {
			String postBody = _xmlParser.createCredentialsPayload(email, password);

			List<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
			requestParameters.add(new NameValuePair("appId", bundleId));
			requestParameters.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
			requestParameters.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));

			// appId, appVersion and uuid go in the query string. The credentials go only in the
			// XML body.
			Request request = _httpUtils.createRequestBuilder().url(authenticationEndPoint + "/SignInWithCredentials?" + _httpUtils.encodeUrlParameters(requestParameters)).post(RequestBody.create(CONTENT_TYPE_XML, postBody)).addHeader("Accept", CONTENT_TYPE_XML.toString()).build();
			Response response = _httpUtils.getHttpClient().newCall(request).execute();
			ResponseBody responseBody = response.body();
			// For a failed status only httpResponseCode is filled in, and the body is not parsed.
			result = new DirectEntitlementResponse();
			try {
				if (response.isSuccessful()) {
					result = _xmlParser.parseSignInResponse(responseBody.byteStream());
				} else {
					result.httpResponseCode = response.code();
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", response.code());
				}
			} finally {
				if (responseBody != null) {
					responseBody.close();
				}
			}
			// This fallback keeps the never-null contract whatever the parser returns.
			if (result == null) {
				result = new DirectEntitlementResponse();
			}
		} else {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
			result = new DirectEntitlementResponse();
		}
		return result;
	}
}
