/*
 * Holds the ready-to-display state of an article content controller and announces each change
 * through a signal built by the given SignalFactory. Subclasses call setReadyToDisplay as their
 * content becomes showable or stops being showable. Listeners register through
 * addReadyToDisplayHandler and leave through removeReadyToDisplayHandler. The lifecycle, sizing
 * and memory hooks are abstract or have empty defaults for subclasses to fill in.
 */
package com.elretor.destinations.collectionview.controller;

import android.os.Bundle;
import android.view.View;

import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractArticleContentViewController
{

    // immutable
    protected final CollectionContext _collectionContext;
    
    // mutable
    private final Set<Signal.Handler<Boolean>> _readyToDisplayHandlers = new HashSet<Signal.Handler<Boolean>>();
    private final AtomicBoolean _isReadyToDisplay = new AtomicBoolean(false);
    private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
    /**
     * Stays -1 until setMaxDimensions first records an index.
     */
    private int _viewableElementIndex = -1;


    public AbstractArticleContentViewController(CollectionContext collectionContext,
            SignalFactory signalFactory)
    {
        _collectionContext = collectionContext;
        _readyToDisplaySignal = signalFactory.<Boolean> createSignal();
    }


    abstract void setContentLifecycle(WindowLocation lifecycleOwnerLocation,
            IContentLifecycle.LifecycleState lifecycleOwnerLifecycleState);


    /**
     * Only the index is recorded here; the dimensions argument is not stored by this base class.
     */
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex)
    {
        _viewableElementIndex = viewableElementIndex;
    }


    public abstract void setContentScaleToDefault();


    abstract void setDistanceFromFocusArticle(int distance, boolean visibleToUser);


    abstract void unloadController();


    abstract void updateWindowSize(WindowSize maxSize);


    abstract boolean addMemoryEstimate(WindowLocation containingDocumentLocation);


    abstract void onLifecycleUpdateStarting();


    abstract View getView();


    /**
     * The default has nothing to save and returns null.
     */
    public Bundle onSaveInstanceState()
    {
        return null;
    }


    public void onRestoreInstanceState(Bundle savedInstanceState)
    {}


    abstract void setImmediateVisibility(boolean articleIsVisible);


    protected boolean _visibleToUser = false;
    protected boolean _isFragmentAdded = true;

    public void setFragmentAdded(boolean isFragmentAdded)
    {
      _isFragmentAdded = isFragmentAdded;
    }
    /**
     * if handler is not already in the list, add it and add it to the signal 
     */
    public void addReadyToDisplayHandler(Signal.Handler<Boolean> handler)
    {
        if (_readyToDisplayHandlers.add(handler))
        {
            _readyToDisplaySignal.add(handler);
        }
    }


    /**
     * if handler is in the list, remove it and remove it from the signal 
     */
    public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler)
    {
        if (_readyToDisplayHandlers.remove(handler))
        {
            _readyToDisplaySignal.remove(handler);
        }
    }


    public boolean isReadyToDisplay()
    {
        return _isReadyToDisplay.get();
    }


    /**
     * if the readyToDisplay value has changed, dispatch signal
     */
    protected void setReadyToDisplay(boolean readyToDisplay)
    {
        // compareAndSet(!readyToDisplay, readyToDisplay) succeeds only when the stored value
        // flips, so handlers see each transition exactly once. For example, starting from false,
        // setReadyToDisplay(true) dispatches true, a second true dispatches nothing, and a later
        // false dispatches false.
        if (_isReadyToDisplay.compareAndSet(!readyToDisplay, readyToDisplay))
        {
            _readyToDisplaySignal.dispatch(readyToDisplay);
        }
    }
}
