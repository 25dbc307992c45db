/*
 * Tracks where a content item sits relative to the visible window and keeps the bookkeeping its
 * subclasses share. Each of onOutside, onFar, onNear, onInView and onExitFar stores the old and
 * new LifecycleState and a WindowLocation, and onFar, onNear and onInView also recompute a
 * LoadPriority. Whenever the old state was IN_VIEW, the onExitInView hook runs after the new state
 * is stored. A ready state with its own lock notifies ready-to-display handlers on every change. A
 * set of visibility blockers hides the content's view while any blocker is held.
 */
package com.elretor.destinations.content.delegates;

import android.view.View;

import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.content.IContent;
import com.elretor.destinations.content.LoadPriority;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

public class ContentLifecycleDelegate implements IContentLifecycle {

    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;

    protected LifecycleState _state = LifecycleState.OUTSIDE;
    /**
     * Holds the state from before the latest transition; the transition methods read it only to
     * decide whether onExitInView must run.
     */
    protected LifecycleState _prevState = LifecycleState.OUTSIDE;
    /**
     * Null in OUTSIDE and EXIT_FAR, WindowLocation.IN_VIEW after onInView, and the caller's value
     * after onFar or onNear.
     */
    protected WindowLocation _location = null;
    /**
     * Null until the first onFar, onNear or onInView, and set back to null by onExitFar.
     */
    protected LoadPriority _loadPriority;
    protected boolean _isFocused = false;

    /**
     * Set semantics count each blocker object once, so adding the same object twice does not need
     * two removals.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<>();

    protected ReadyState _readyState = ReadyState.NONE;
    /**
     * A separate lock from the instance monitor used by the synchronized getters, so ready-state
     * reads and writes do not contend with them.
     */
    private final Object _readyStateLock = new Object();

    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors what is registered on _readyToDisplaySignal, so the same handler is never added to
     * the signal twice and removal only touches handlers that were added here.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType,
            SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;
        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    @Override
    public void onOutside() {
        _prevState = _state;
        _state = LifecycleState.OUTSIDE;
        _location = null;
        if(_prevState == LifecycleState.IN_VIEW) onExitInView();
    }

    @Override
    public void onFar(int subPriority, WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.FAR;
        _location = location;
        updateLoadPriority(subPriority);
        // The exit hook runs after _state is overwritten, so an onExitInView override already sees
        // FAR here, not IN_VIEW.
        if(_prevState == LifecycleState.IN_VIEW) onExitInView();
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.NEAR;
        _location = location;
        updateLoadPriority(subPriority);
        if(_prevState == LifecycleState.IN_VIEW) onExitInView();
    }

    @Override
    public void onInView() {
        _prevState = _state;
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        // Content in view always gets sub-priority 0.
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar() {
        _prevState = _state;
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;
        // Both the signal and the mirror set are cleared, so they stay in step and handlers must
        // be added again once the content comes back; clearing only the signal would make a later
        // add skip the signal.
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
        if(_prevState == LifecycleState.IN_VIEW) onExitInView();
    }

    @Override
    public void onExitInView() {}

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation() {
        return _location;
    }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    @Override
    public void setReadyState(ReadyState state) {
        synchronized (_readyStateLock) {
            // Fires only on a real change, including a change back to NONE, and dispatches the
            // content while still holding the lock. Setting FULL twice notifies once.
            if (_readyState != state) {
                _readyState = state;
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if(_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if(_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public ReadyState getReadyState() {
        synchronized (_readyStateLock) {
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker) {
        boolean isAdded = false;
        if(_visibilityBlockers.add(blocker) && _visibilityBlockers.size() == 1) {
            setContentVisibility(blocker, View.INVISIBLE);
            isAdded = true;
        }
        return isAdded;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean isRemoved = false;
        if(_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty()) {
            setContentVisibility(blocker, View.VISIBLE);
            isRemoved = true;
        }
        return isRemoved;
    }

    /**
     * Changes the view first, then dispatches the new visibility constant to listeners of the
     * changing-visibility signal.
     */
    protected void setContentVisibility(Object blocker, int visibility) {
        _content.getView().setVisibility(visibility);
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    /**
     * Keeps the existing LoadPriority instance when type, state and sub-priority all match.
     * Example: onNear(2) twice keeps one object; a later onFar(2) builds a new one because the
     * state differs.
     */
    protected void updateLoadPriority(int subPriority) {
        if(_loadPriority == null || _loadPriority.getContentType() != _contentType
                || _loadPriority.getLifecycleState() != _state
                || _loadPriority.getSubPriority() != subPriority) {
            _loadPriority = new LoadPriority(_contentType, _state, subPriority);
        }
    }
}
