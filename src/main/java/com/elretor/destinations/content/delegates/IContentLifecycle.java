/*
 * The contract that content lifecycle delegates fulfil: positional callbacks, focus, ready state
 * with ready-to-display handlers, and visibility blockers with a signal for visibility changes.
 */
package com.elretor.destinations.content.delegates;

import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.content.IContent;
import com.elretor.destinations.signal.Signal;

public interface IContentLifecycle {

    /**
     * Delegates compare ordinals, so the order EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW is
     * load-bearing; reordering changes their branches.
     */
    enum LifecycleState {
        EXIT_FAR,
        OUTSIDE,
        FAR,
        NEAR,
        IN_VIEW
    }

    /**
     * Readiness levels; in ContentLifecycleDelegate any change between them notifies
     * ready-to-display handlers.
     */
    enum ReadyState {
        NONE,
        PARTIAL,
        FULL
    }

    void onOutside();

    void onFar(int subPriority, WindowLocation location);

    void onNear(int subPriority, WindowLocation location);

    void onInView();

    void onExitFar();

    void onExitInView();

    void onFocus();

    void onUnfocus();

    LifecycleState getLifecycleState();

    boolean isFocused();

    void setReadyState(ReadyState state);

    ReadyState getReadyState();

    void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    boolean addVisibilityBlocker(Object blocker);

    boolean removeVisibilityBlocker(Object blocker);

    Signal<Integer> getChangingVisibilitySignal();

}
