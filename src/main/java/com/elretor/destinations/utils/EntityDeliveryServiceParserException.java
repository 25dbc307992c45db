package com.elretor.destinations.utils;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

/**
 * Parsing exception that logs its message or cause when created.
 */
public class EntityDeliveryServiceParserException extends Exception {

	/**
	 * Serial version id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor that takes message string
	 */
	public EntityDeliveryServiceParserException(String message) {
		super(message);
		// Logs on construction, so creating the exception logs even if it is never thrown.
		DpsLog.e(DpsLogCategory.PARSING, message);
	}
	
	/**
	 * Constructor that takes throwable
	 */
	public EntityDeliveryServiceParserException(Throwable throwable) {
		super(throwable);
		// The cause itself is logged, since there is no message.
		DpsLog.e(DpsLogCategory.PARSING, throwable);
	}
}
