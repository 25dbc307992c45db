/*
 * A contract for objects that track their operations, hold one current state-changing operation,
 * and validate modification keys.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.utils.KeyValidator;

public interface OperationOwner extends KeyValidator {

	void registerOperation(Operation<?> operation);

	void operationComplete(Operation<?> operation);

	Operation<?> getCurrentStateChangingOperation();

}
