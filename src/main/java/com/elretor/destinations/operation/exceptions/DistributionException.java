/*
 * Carries the request URL and HTTP response code of a failed distribution request alongside the
 * base exception code, and maps that code to a localized message for the user.
 */
package com.elretor.destinations.operation.exceptions;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.ViewerException;
import com.elretor.destinations.ViewerExceptionCode;

/**
 * Exception thrown for various distribution related errors.
 */
public class DistributionException extends ViewerException {

	private static final long serialVersionUID = 1L;
	private final String _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode code, String message,
            Throwable throwable, String url, int responseCode) {
        // The URL and code are appended directly to the message, so a message "Fetch failed " with
        // a null URL and code 404 becomes "Fetch failed URL: Unknown, ResponseCode: 404".
        super(code, message + "URL: " + (url != null ? url : "Unknown")
                + ", ResponseCode: " + responseCode, throwable);
        this._url = url;
        this._responseCode = responseCode;
    }

    public String getUrl() {
        return _url;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage() {
        switch (getErrorCode()) {
        case NOT_FOUND:
            return MainApplication.getResourceString(R.string.content_not_found);
        case BAD_RESPONSE:
            return MainApplication.getResourceString(R.string.download_failed);
        case INVALID_TICKET:
            return MainApplication.getResourceString(R.string.update_error_invalid_ticket);
        // Any code other than the three listed falls back to the generic update error string.
        default:
            return MainApplication.getResourceString(R.string.update_error_issue_list);
        }
    }
}
