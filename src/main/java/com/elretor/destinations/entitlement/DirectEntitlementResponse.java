package com.elretor.destinations.entitlement;

/**
 * Result of a sign-in request to a direct entitlement server.
 *
 */
public class DirectEntitlementResponse {
	/**
	 * -1 means no status was recorded: credentials were missing, or the response carried no result
	 * element.
	 */
	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
}
