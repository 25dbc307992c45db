package com.elretor.destinations.entitlement;

import com.elretor.destinations.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class EdgeAuthToken {

	public final String token;
	public final String scope;
	public final long timestamp;
	public final long duration;

	/**
	 * volatile so an invalidate() on one thread is seen by isValid() on others without locking.
	 */
	private volatile boolean _isValid = true;
	private List<NameValuePair> _headers = null;

	/**
	 * Instantiate a token
	 * 
	 * @param token the token value
	 * @param timestamp the timestamp
	 * @param duration the duration the token is valid
	 * @param scope the acl scope
	 */
	public EdgeAuthToken(String token, long timestamp, long duration, String scope) {
		this.token = token;
		this.timestamp = timestamp;
		this.duration = duration;
		this.scope = scope;
	}

	/**
	 * Returns whether the token is valid
	 *
	 * @return true if valid
	 */
	public boolean isValid() {
		return _isValid;
	}

	/**
	 * Invalidate the token.
	 */
	public void invalidate() {
		_isValid = false;
	}

	/**
	 * Returns a tokenized list of http headers
	 * 
	 * @return the http headers
	 */
	public synchronized List<NameValuePair> getHeaders() {
		// Built once and cached. Callers receive the same list instance on every call. With a null
		// token the list stays empty.
		if (_headers == null) {
			_headers = new ArrayList<NameValuePair>();
			if (token != null) {
				_headers.add(new NameValuePair("x-dps-edgeauth-token", token));
			}
		}
		return _headers;
	}
}
