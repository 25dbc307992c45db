package com.elretor.destinations.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Instances on this class keep track of all persisted objects within a Map.  References are weak by
 * default.
 * <p/>
 * Custom implementation of this allows life-cycle events to be hooked into when an object is
 * loaded/read/written from the database.
 * <p/>
 * <strong>WARNING:</strong> Since all references are weak to keep from Holding on to memory if a
 * live object exists elsewhere, newly created objects must be kept alive else when they are looked
 * up again they might be different Java Objects in memory.
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache
{
	@Inject
	ObjectGraph applicationGraph;

	@Inject
	public ModelObjectCache()
	{
		// true selects weak references, as the class comment describes.
		super(true);
	}

	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data)
	{
		T obj = get(clazz, id);
		// If this same instance is already cached, skip, so injection and postConstruct run once
		// per stored instance. A collected weak entry returns null here, so a reloaded object is
		// set up again.
		if (obj != data)
		{
			super.put(clazz, id, data);
			if (data instanceof Persistent)
			{
				Persistent o = (Persistent) data;
				if (o.shouldPostConstruct())
				{
					// Inject first so postConstruct can use injected fields.
					applicationGraph.inject(data);
					o.postConstruct();
				}
			}
		}
	}

	/**
	 * Stores the object like put, but without injection or postConstruct.
	 */
	public <T, ID> void silentPut(Class<T> clazz, ID id, T data)
	{
		T obj = get(clazz, id);
		if (obj != data)
		{
			super.put(clazz, id, data);
		}
	}
}
