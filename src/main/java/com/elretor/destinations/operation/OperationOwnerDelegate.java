/*
 * Implements OperationOwner for an owning object. It tracks that object's running operations by id
 * and allows only one state-changing operation at a time. Registering a state-changing operation
 * makes it current and gives it the owner's modification key. When that operation completes, the
 * key is replaced, so the old key no longer validates. validateKey accepts the current key, or
 * else anything the parent validator accepts, so validity passes up a chain of owners.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.collection.SignalingHashMap;
import com.elretor.destinations.utils.KeyValidator;
import com.elretor.destinations.utils.ModificationKey;

import java.util.Map;

public class OperationOwnerDelegate implements OperationOwner {

	/**
	 * Volatile so that threads calling validateKey see the replacement made in operationComplete;
	 * keys are compared by identity.
	 */
	protected volatile ModificationKey _modificationKey = new ModificationKey();

	private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	/**
	 * With a null parent, only this owner's own current key is valid.
	 */
	protected KeyValidator _parentValidator = null;

	private final Object _stateChangingOperationLock = new Object();
	private Operation _stateChangingOperation = null;

	//============================================================================================================
	// Constructors
	//------------------------------------------------------------------------------------------------------------

	public OperationOwnerDelegate(KeyValidator parent) {
		_parentValidator = parent;
	}

	//============================================================================================================
	// KeyValidator -- Public Methods
	//------------------------------------------------------------------------------------------------------------

	@Override
	public synchronized boolean validateKey(ModificationKey key) {
		// This is a reference comparison, so a newly made key never matches an earlier one.
		boolean result = (key == _modificationKey);

		result = result || (_parentValidator != null && _parentValidator.validateKey(key));

		return result;
	}

	public Map<String, Operation<?>> getCurrentOperations() {
		// Returns the live map, not a copy, so callers see later registrations and completions.
		return _currentOperations;
	}

	@Override
	public final Operation<?> getCurrentStateChangingOperation() {
		synchronized (_stateChangingOperationLock) {
			return _stateChangingOperation;
		}
	}

	public final void setCurrentStateChangingOperation(Operation<?> operation) {
		synchronized (_stateChangingOperationLock) {
			Operation old = _stateChangingOperation;
			_stateChangingOperation = operation;
			// The hook runs while the lock is held, so calls to it arrive one at a time and in the
			// order of the changes.
			onStateChangingOperationChange(old, operation);
		}
	}

	protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation) {

	}

    @Override
    public final void registerOperation(Operation<?> operation) {
        if (operation.isStateChanging()) {
            synchronized (_stateChangingOperationLock) {
                // Java monitors are reentrant, so this nested call takes the same lock again
                // without blocking.
                Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
                if (currentStateChangingOperation != null) {
                    // Registering the current operation again, or one with the same id, is
                    // allowed; a different operation throws and leaves the current one in place.
                    if (!currentStateChangingOperation.equals(operation) && !currentStateChangingOperation.getId().equals(operation.getId())) {
                        DpsLog.d(DpsLogCategory.OPERATIONS, "Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s",
                                operation.getClass().getSimpleName(),
                                Integer.toHexString(operation.hashCode()),
                                operation._owner.getClass().getSimpleName(),
                                Integer.toHexString(operation._owner.hashCode()),
                                currentStateChangingOperation.getClass().getSimpleName(),
                                Integer.toHexString(currentStateChangingOperation.hashCode()));
                        throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists. Existing operation: " + currentStateChangingOperation);
                    }
                }
                if (currentStateChangingOperation != operation) {
                    setCurrentStateChangingOperation(operation);
                }
                // The key is handed over on every registration of a state-changing operation,
                // including a repeat one.
                operation.provideKey(_modificationKey);
            }
        }
        synchronized (_currentOperations) {
            _currentOperations.put(operation.getId(), operation);
        }
    }

	@Override
	public void operationComplete(Operation<?> operation) {
		synchronized (_currentOperations) {
			_currentOperations.remove(operation.getId());
		}
		synchronized (_stateChangingOperationLock) {
			// Identity check: only the completion of the current state-changing operation rotates
			// the key.
			if (getCurrentStateChangingOperation() == operation) {
				// The key is replaced before the current operation is cleared, so
				// onStateChangingOperationChange already sees the new key.
				_modificationKey = new ModificationKey();
				setCurrentStateChangingOperation(null);
			}
		}
	}

}
