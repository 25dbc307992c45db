/*
 * Names the nine slots that an entity controller can occupy around the in-view content of the
 * pager. Each slot carries a fixed starting lifecycle state, a signed distance from the in-view
 * slot and a sub-priority for its direction. It also holds a current state and an enabled flag,
 * both mutable. Because enum constants are single shared instances, any change to those two values
 * is seen by every user of the enum.
 */
package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.content.delegates.IContentLifecycle;

/**
 * The absolute location of an {@link AbstractEntityViewController}
 * within a {@link com.elretor.destinations.collectionview.view.CollectionPagerView}
 */
public enum WindowLocation {

    /**
     * The columns are starting state, signed distance, sub-priority and enabled flag. Distance
     * runs from -2 to 2, and sub-priority is 0 for right, 1 for down, 2 for left and 3 for up; for
     * example, NEAR_LEFT is distance -1 with sub-priority 2. Every constant starts enabled.
     */
    IN_VIEW(            IContentLifecycle.LifecycleState.IN_VIEW,       0,  0,  true),
    NEAR_RIGHT(         IContentLifecycle.LifecycleState.NEAR,          1,  0,  true),
    NEAR_DOWN(          IContentLifecycle.LifecycleState.NEAR,          1,  1,  true),
    NEAR_LEFT(          IContentLifecycle.LifecycleState.NEAR,          -1, 2,  true),
    NEAR_UP(            IContentLifecycle.LifecycleState.NEAR,          -1, 3,  true),
    FAR_RIGHT(          IContentLifecycle.LifecycleState.FAR,           2,  0,  true),
    FAR_DOWN(           IContentLifecycle.LifecycleState.FAR,           2,  1,  true),
    FAR_LEFT(           IContentLifecycle.LifecycleState.FAR,           -2, 2,  true),
    FAR_UP(             IContentLifecycle.LifecycleState.FAR,           -2, 3,  true);

    // region Members

    private final IContentLifecycle.LifecycleState _initialState;

    /** This location's lifecycle state */
    private IContentLifecycle.LifecycleState _state;

    /** This location's position relative to current content, positive values meaning right/down and
     * negative values meaning left/up
     */
    private final int _distanceFromCenter;

    /**
     * Position within its window
     */
    private final int _subPriorityWithinWindow;

    /**
     * The flag is volatile, so a write from one thread is visible to later reads on other threads.
     */
    private volatile boolean _enabled;

    // endregion

    // region Lifecycle

    WindowLocation(IContentLifecycle.LifecycleState initialState, int distanceFromCenter, int subPriorityWithinWindow, boolean isEnabled) {
        _initialState = initialState;
        _state = initialState;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = isEnabled;
    }

    // endregion

    // region Public Methods

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _state;
    }
    /**
     * This changes the one shared constant, so the new state holds for every caller until it is
     * set again or reset runs.
     */
    public void setLifecycleState(IContentLifecycle.LifecycleState state) {
        _state = state;
    }
    public int getDistanceFromInView() { return _distanceFromCenter; }
    public int getSubPriorityWithinWindow() { return _subPriorityWithinWindow; }
    public boolean isEnabled() { return _enabled; }
    public void setEnabled(boolean isEnabled) { _enabled = isEnabled; }

    /**
     * Only the lifecycle state goes back to its starting value; the enabled flag keeps whatever
     * was last set.
     */
    public void reset() {
        _state = _initialState;
    }

    // endregion
}
