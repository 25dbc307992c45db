/*
 * Wraps a model object error with its code and cause, and maps the code to text shown to the user.
 */
package com.elretor.destinations.operation.exceptions;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.ViewerException;
import com.elretor.destinations.ViewerExceptionCode;

/**
 * Exception thrown for various model object errors.
 * 
 */
public class ModelObjectException extends ViewerException {

	private static final long serialVersionUID = 1L;

	public ModelObjectException(ViewerExceptionCode errorCode,
			String message, Throwable throwable) {
		super(errorCode, message, throwable);
	}

	@Override
	public String getUserFacingErrorMessage() {
		switch (getErrorCode()) {
		case SEARCH_COLLECTION_NO_RESULTS:
			return MainApplication.getResourceString(R.string.no_results_found);
		// Every code except SEARCH_COLLECTION_NO_RESULTS yields this fixed English text instead of
		// a localized resource string.
		default:
			return "Unknown Model Object Exception";
		}
	}
}
