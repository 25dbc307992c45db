/*
 * Defers building a shared-resource update check until create() is called, handing the stored
 * reference and parent collection to the operation factory.
 */
package com.elretor.destinations.operation.update;

import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationCreator;
import com.elretor.destinations.operation.OperationFactory;

public class SharedResourceUpdateCheckOperationCreator implements OperationCreator
{
	private final UnversionedReference<SharedResource> _reference;
	private final Collection _parentCollection;
	private final String _sharedResourceId;
	private final OperationFactory _operationFactory;

	public SharedResourceUpdateCheckOperationCreator(UnversionedReference<SharedResource> reference, Collection parentCollection, OperationFactory operationFactory)
	{
		_reference = reference;
		_parentCollection = parentCollection;
		// The entity id is read once here, so the log string does not need the reference again
		// later.
		_sharedResourceId = _reference.getEntityId();
		_operationFactory = operationFactory;
	}

	@Override
	public Operation create()
	{
		// Each call asks the factory for a new operation instance.
		return _operationFactory.createSharedResourceUpdateCheckOperation(_reference, _parentCollection);
	}

	@Override
	public String getStringForLogging()
	{
		// Returns the shared resource's entity id as captured at construction.
		return _sharedResourceId;
	}
}
