package com.elretor.destinations.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

/**
 * Wraps an UnknownHostException for logging. It reports no cause and prints
 * the stack trace of the wrapped exception.
 */
class DpsUnknownHostException extends Exception {

	private final UnknownHostException _exception;

	/**
	 * Constructor
	 * 
	 * @param exception the exception to wrap
	 */
	public DpsUnknownHostException(UnknownHostException exception) {
		// super(exception) still records the cause, but getCause below hides it.
		super(exception);
		_exception = exception;
	}

	/**
	 * prints the wrapped exception's stack trace to printWriter
	 * 
	 * @param printWriter
	 */
	@Override
	public void printStackTrace(PrintWriter printWriter) {
		// The output shows the wrapped exception's own message and trace, not the wrapper's.
		_exception.printStackTrace(printWriter);
	}

	/**
	 * Always returns null, so the wrapped exception is not reported as a cause.
	 */
	@Override
	public Throwable getCause() {
		// Log looks for an UnknownHostException along getCause(). Returning null stops that
		// search, so the trace is not blanked.
		return null;
	}
}
