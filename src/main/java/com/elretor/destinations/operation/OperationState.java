/*
 * States an operation reports through getState, read here by lists, managers and progress
 * handlers.
 */
package com.elretor.destinations.operation;

public enum OperationState {

	INITIALIZED,

	PAUSED,

	ACTIVE,

	COMPLETED,

	FAILED,

	CANCELLED,

	;
}
