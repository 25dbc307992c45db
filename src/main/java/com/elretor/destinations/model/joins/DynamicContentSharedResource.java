package com.elretor.destinations.model.joins;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.vo.Resource;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationOwner;
import com.elretor.destinations.operation.OperationOwnerDelegate;
import com.elretor.destinations.persistence.Persistent;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Join row linking one DynamicContent to one SharedResource. The two foreign columns form a unique
 * combination, so the same pair is stored at most once.
 */
public abstract class DynamicContentSharedResource implements OperationOwner, Persistent {

	@Inject
	BackgroundExecutor _executor;

	@Inject
	SharedResourceUtils _sharedResourceUtils;

	@Inject
	SignalFactory _signalFactory;

	@DatabaseField(generatedId = true)
	private int _id;

	// Created from the resource in postConstruct unless it was already loaded from the database.
	@DatabaseField(columnName = "symbolicLinkFrom", dataType = DataType.SERIALIZABLE)
	private File _symbolicLinkFrom = null;


	private boolean _hasPostConstructed = false;
	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}


	// Not stored in the database.
	private Resource _resource = null;


	/** Lock to control access to the fields of this object */
	private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	protected final AtomicBoolean _hasLoadedDynamicContent = new AtomicBoolean(false);
	private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);


	@DatabaseField(columnName = "dynamicContent", foreign = true, index = true, uniqueCombo = true)
	protected DynamicContent _dynamicContent;

	@DatabaseField(columnName = "sharedResource", foreign = true, uniqueCombo = true)
	private UnversionedReference<SharedResource> _sharedResource;


	private SignalFactory.SignalImpl<List<PropertyChange<DynamicContentSharedResource>>> _changedSignal;


	/**
	 * Creates a new DynamicContentSharedResource, used solely by Object Relational Mapping (ORM).
	 */
	DynamicContentSharedResource()
	{
		super();
		// Instances the ORM builds already have a database row, so they start out marked as
		// persisted.
		_persisted.set(true);
	}

	/**
	 * Creates a new DynamicContentSharedResource.
	 */
	public DynamicContentSharedResource(DynamicContent dynamicContent, Resource resource, UnversionedReference<SharedResource> sharedResource)
	{
		super();
		_dynamicContent = dynamicContent;
		// The resource is not stored in the database. It is only read by postConstruct to build
		// the symbolic link file.
		_resource = resource;
		_sharedResource = sharedResource;
	}


	/**
	 * Returns the SharedResource that this instance refers to. This call is thread safe.
	 *
	 * @return The SharedResource that this instance refers to.
	 */
	public UnversionedReference<SharedResource> getSharedResource()
	{
		// The reference loaded by the ORM only holds the id, so the full object is fetched once on first access.
		synchronized (_hasLoadedSharedResource)
		{
			// Because getAndSet runs inside the monitor, only the first caller runs the query.
			// Later callers block until it finishes and then read the loaded reference. If the
			// query fails, the error is logged and the id-only reference stays, with no retry.
			if (!_hasLoadedSharedResource.getAndSet(true))
			{
				if (_sharedResource != null)
				{
					// Reads of UnversionedReference rows are serialised on that class's shared
					// lock.
					synchronized (UnversionedReference.DATABASE_LOCK)
					{
						try
						{
							_sharedResource = (UnversionedReference<SharedResource>) UnversionedReference.getDao().queryForId(_sharedResource.getEntityId());
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DATABASE, e);
						}
					}
				}
			}
		}

		_readLock.lock();
		try
		{
			return _sharedResource;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Returns the symbolic link file of the resource that this refers to.
	 *
	 * @return The symbolic link file of the resource that this refers to.
	 */
	public File getSymbolicLinkFrom()
	{
		_readLock.lock();
		try
		{
			return _symbolicLinkFrom;
		}
		finally
		{
			_readLock.unlock();
		}
	}


	@Override
	public void postConstruct()
	{
		// Set first so that shouldPostConstruct reports false from here on.
		_hasPostConstructed = true;

		// If we just fetched this from the database, the File is already set so we don't have to do anything here.
		if (_symbolicLinkFrom == null)
		{
			// Only an instance created in code carries a resource. For ORM-built rows this branch
			// is skipped.
			_symbolicLinkFrom = _sharedResourceUtils.createSymbolicLinkFrom(_resource);
		}
		// The changed signal is null until postConstruct has run.
		_changedSignal = _signalFactory.createSignal();
	}


	@Override
	public Operation<?> getCurrentStateChangingOperation()
	{
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> operation)
	{
		_operationOwnerDelegate.registerOperation(operation);
	}

	@Override
	public void operationComplete(Operation<?> operation)
	{
		_operationOwnerDelegate.operationComplete(operation);
	}

	@Override
	public boolean validateKey(ModificationKey key)
	{
		return _operationOwnerDelegate.validateKey(key);
	}
}
