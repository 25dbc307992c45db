package com.elretor.destinations.operation;

/**
 * Told of every state change of the children of an OperationList or OperationBucket.
 */
public interface OperationChildItemListener<T> {

	void onOperationChildItemStateChange(Operation<T> operation, OperationState state);

}
