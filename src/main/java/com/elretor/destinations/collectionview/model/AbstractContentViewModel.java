/*
 * Base for view models that wrap a required content object together with its DynamicContent, and
 * give subclasses a shared read/write lock and an injected SignalFactory. The constructor injects
 * itself through the application graph, so _signalFactory is set once the super constructor
 * returns, before any subclass field initializer runs.
 */
package com.elretor.destinations.collectionview.model;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class AbstractContentViewModel<T> {
	
	public enum DispatchChange {
		YES,
		NO
	}
	
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _writeLock = _lock.writeLock();
	protected final Lock _readLock = _lock.readLock();
	public final T model;
	public final DynamicContent dynamicContent;
	@Inject SignalFactory _signalFactory;
	
	public AbstractContentViewModel(T overlay, DynamicContent dynamicContent) {
		if (overlay == null)
			throw new IllegalArgumentException("Overlay must not be null");
		this.model = overlay;
		this.dynamicContent = dynamicContent;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
}
