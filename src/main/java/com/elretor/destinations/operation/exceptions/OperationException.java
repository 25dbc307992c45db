/*
 * Signals an operation failure by code and message only, with no cause and no override of the
 * user-facing message.
 */
package com.elretor.destinations.operation.exceptions;

import com.elretor.destinations.ViewerException;
import com.elretor.destinations.ViewerExceptionCode;

public class OperationException extends ViewerException {

	private static final long serialVersionUID = 1L;

	public OperationException(ViewerExceptionCode errorCode, String msg) {
		super(errorCode, msg);
	}
}
