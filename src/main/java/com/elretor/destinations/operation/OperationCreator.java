package com.elretor.destinations.operation;

/**
 * Builds the operation for a request queued through OperationManager.requestOperation. The queue
 * calls create at most once per request.
 */
public interface OperationCreator {

	/**
	 * @return the new operation, or null when there is nothing to do.
	 */
	Operation create();

	String getStringForLogging();

}
