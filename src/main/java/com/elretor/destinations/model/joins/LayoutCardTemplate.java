package com.elretor.destinations.model.joins;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.Layout;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.persistence.Persistent;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Join row linking a Layout to a CardTemplate. The pair is unique, and both columns share the
 * queryIndex index.
 */
@DatabaseTable
public class LayoutCardTemplate implements Persistent
{
	@Inject
	static PersistenceManager _persistenceManager;

	static Dao<LayoutCardTemplate, Integer> _dao = null;

	public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException
	{
		// The DAO is created on first use and cached after that. The static persistence manager
		// must already be injected.
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
		}
		return _dao;
	}

	/**
	 * Lock held while writing LayoutCardTemplate rows to the database.
	 */
	public static final Object DATABASE_LOCK = new Object();

	/**
	 * Unique ID assigned by the database, used exclusively for database lookups.
	 */
	@DatabaseField(generatedId = true)
	private int	_id;


	private boolean	_hasPostConstructed	= false;


	/** Lock to control access to the fields of this object */
	protected final ReentrantReadWriteLock	_lock				= new ReentrantReadWriteLock();
	protected final Lock					_readLock			= _lock.readLock();
	protected final Lock					_writeLock			= _lock.writeLock();

	private AtomicBoolean _hasLoadedLayout			= new AtomicBoolean(false);
	private AtomicBoolean _hasLoadedCardTemplate	= new AtomicBoolean(false);

	private AtomicBoolean _persisted = new AtomicBoolean(false);
	protected final AtomicBoolean _unpersisted	= new AtomicBoolean(false);
	
	/**
	 * Reference to the a parent layout.
	 */
	@DatabaseField(columnName = "layoutId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
	private Layout _layout;
	
	/**
	 * Reference to the CardTemplate defining the content in this layout.
	 */
	@DatabaseField(columnName = "cardTemplateId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
	private CardTemplate _cardTemplate;


	@SuppressWarnings("unused")
	LayoutCardTemplate()
	{
		super();
		// Rows built by the ORM already exist in the database, so they count as persisted.
		_persisted.set(true);
	}

	/**
	 * Creates a new LayoutCardTemplate with the given parameters.
	 * 
	 * @param layout
	 *            The reference to the layout this is for.
	 * @param cardTemplate
	 *            The reference to the card template this is for.
	 */
	public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate)
	{
		_layout = layout;
		_cardTemplate = cardTemplate;

		// Objects built in code hold full references, so the lazy database load is skipped.
		_hasLoadedLayout.set(true);
		_hasLoadedCardTemplate.set(true);
	}

	/**
	 * Gets the Layout associated with this LayoutCardTemplate, fetching it lazily from the database if necessary.
	 * 
	 * @return The Layout associated with this LayoutCardTemplate.
	 */
	public Layout getLayout()
	{
		// An ORM-loaded reference holds only the id, so the first call replaces it with the full
		// row. On SQLException the id-only object is kept and never reloaded, since the flag is
		// already set.
		_writeLock.lock();
		try
		{
			if (!_hasLoadedLayout.getAndSet(true))
			{
				if (_layout != null)
				{
					synchronized (Layout.DATABASE_LOCK)
					{
						try
						{
							// If no row has that id, queryForId returns null, and null is what this
							// and every later call return.
							_layout = Layout.getDao().queryForId(_layout.getId());
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
						}
					}
				}
			}
		}
		finally
		{
			_writeLock.unlock();
		}

		_readLock.lock();
		try
		{
			return _layout;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Gets the CardTemplate associated with this LayoutCardTemplate, fetching it lazily from the database if necessary.
	 * 
	 * @return The CardTemplate associated with this LayoutCardTemplate.
	 */
	public CardTemplate getCardTemplate()
	{
		_writeLock.lock();
		try
		{
			if (!_hasLoadedCardTemplate.getAndSet(true))
			{
				if (_cardTemplate != null)
				{
					synchronized (CardTemplate.DATABASE_LOCK)
					{
						try
						{
							_cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
						}
					}
				}
			}
		}
		finally
		{
			_writeLock.unlock();
		}

		_readLock.lock();
		try
		{
			return _cardTemplate;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}

	@Override
	public void postConstruct()
	{
		_hasPostConstructed = true;
		
		// Requires a non-null card template. The handler stays registered for the life of the card
		// template's signal.
		getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
	}

	// Invalidates the layout when the card template's size changes.
	private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler =
		new Signal.Handler<List<PropertyChange<CardTemplate>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<CardTemplate>> data)
		{
			for (PropertyChange<CardTemplate> change: data)
			{
				// Every width or height change triggers its own invalidate. A batch that changes
				// both invalidates the layout twice.
				if (change.getPropertyName().equals("width") || change.getPropertyName().equals("height"))
				{
					getLayout().invalidate();
				}
			}
		}
	};

	@Override
	public void persist() throws SQLException
	{
		_readLock.lock();
		try
		{
			// The row is written at most once per object, and never once the object is
			// unpersisted. The flag is set before the write and cleared again if createOrUpdate
			// fails, so a later call retries it.
			if (!_persisted.getAndSet(true) && !_unpersisted.get())
			{
				try
				{
					synchronized (DATABASE_LOCK)
					{
						getDao().createOrUpdate(this);
					}
				}
				catch (SQLException e)
				{
					_persisted.set(false);
					throw e;
				}
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}
}
