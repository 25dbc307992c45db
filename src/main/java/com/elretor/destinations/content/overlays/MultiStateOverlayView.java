/*
 * Hosts one StateView child per overlay state, all sized to this view, and shows at most one of
 * them by removing this view's visibility blocker from it. Gestures, binding actions, match
 * bindings and slideshow steps all change the state through showState. showState ends any running
 * transition, publishes the new state name, cross-fades with a SlideshowAnimator or swaps at once,
 * and recomputes readiness. The lifecycle delegate forwards each lifecycle call to all states and,
 * on exit far, saves the shown state name, which the constructor reads back.
 */
package com.elretor.destinations.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.elretor.destinations.articlemodel.ChangeStateOverlayAction;
import com.elretor.destinations.articlemodel.MatchOverlayBinding;
import com.elretor.destinations.articlemodel.MultiStateOverlay;
import com.elretor.destinations.articlemodel.NextStateOverlayAction;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.OverlayAction;
import com.elretor.destinations.articlemodel.PauseOverlayAction;
import com.elretor.destinations.articlemodel.PlaySlideshowOverlayAction;
import com.elretor.destinations.articlemodel.ResetOverlayAction;
import com.elretor.destinations.articlemodel.StartOverlayAction;
import com.elretor.destinations.articlemodel.StopOverlayAction;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.content.IContent;
import com.elretor.destinations.content.IScalableContent;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.content.overlays.binding.IBindableOverlayView;
import com.elretor.destinations.content.overlays.binding.IOverlayActionTarget;
import com.elretor.destinations.content.overlays.binding.OverlayBindingActionService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one state of a multi-state overlay at a time. Every state is a StateView child; the ones
 * not shown carry a visibility blocker keyed by this view. States change through binding actions
 * (change state, next state, slideshow, reset), through swipes when the overlay allows them, and
 * through match bindings that set "state". Each change is published as the property "state".
 * The shown state is kept in the overlay data store while the article is unloaded.
 */
public class MultiStateOverlayView extends android.view.ViewGroup implements IBindableOverlayView,
        IOverlayActionTarget, IScalableContent, HasOnGestureListener {

    /**
     * Builds the runnables that step a slideshow. One factory is made per view.
     */
    public static class PlaySlideshowTaskFactory {
        public PlaySlideshowTaskFactory() {
        }

        /**
         * Called by startSlideshow; each call makes a new task with its own loop counter.
         */
        PlaySlideshowTask createTask(MultiStateOverlayView view, boolean reverseDirection, boolean stopAtEnd,
                                     int delayInMs, int transitionDurationInMs, int loopCount) {
            return new PlaySlideshowTask(view, reverseDirection, stopAtEnd, delayInMs, transitionDurationInMs, loopCount);
        }
    }

    /**
     * One running slideshow. Each run moves one state on and schedules the next step after the
     * delay; it stops at the last state when asked to, or after loopCount passes (0 = forever).
     * Runs on the UI thread.
     */
    static class PlaySlideshowTask implements Runnable {
        private final MultiStateOverlayView _view;
        final boolean reverseDirection;
        final boolean stopAtEnd;
        final int delayInMs;
        final int transitionDurationInMs;
        final int loopCount;
        /**
         * Counts wraps past either end during this run.
         */
        private int _loopsDone = 0;
        /**
         * Set by stop, so a run that still executes returns without acting.
         */
        private boolean _stopped = false;

        PlaySlideshowTask(MultiStateOverlayView view, boolean reverseDirection, boolean stopAtEnd,
                          int delayInMs, int transitionDurationInMs, int loopCount) {
            _view = view;
            this.reverseDirection = reverseDirection;
            this.stopAtEnd = stopAtEnd;
            // A negative delay is treated as 0.
            this.delayInMs = Math.max(0, delayInMs);
            this.transitionDurationInMs = transitionDurationInMs;
            this.loopCount = loopCount;
        }

        @Override
        public void run() {
            if (_stopped) {
                return;
            }
            int count = _view._states.size();
            // A slideshow over fewer than two states ends itself.
            if (count < 2) {
                _view.stopSlideshow();
                return;
            }
            // Example: 4 states going forward from index 3 give next 4, a wrap. With stopAtEnd the
            // slideshow stops there. Otherwise, with loopCount 2, the first wrap goes to 0 and the
            // second stops on the last state. Going backward from 0 wraps to (-1 + 4) % 4 = 3.
            int current = _view.getCurrentStateIndex();
            int next = current + (reverseDirection ? -1 : 1);
            boolean wraps = next < 0 || next >= count;
            if (wraps) {
                if (stopAtEnd) {
                    _view.stopSlideshow();
                    return;
                }
                _loopsDone++;
                if (loopCount > 0 && _loopsDone >= loopCount) {
                    _view.stopSlideshow();
                    return;
                }
                next = (next + count) % count;
            }
            // Uses this task's transition duration and passes no delegate, since no action waits
            // on a single step.
            _view.showState(_view._states.get(next), transitionDurationInMs, null);
            // The next step is queued only while this is still the view's task and it is not
            // paused.
            _view.scheduleSlideshowStep(this);
        }

        void stop() {
            _stopped = true;
        }
    }

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _dataStore;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayBindingActionService _bindingService;

    /** One view per state, in the overlay's state order. */
    final List<StateView> _states = new ArrayList<StateView>();
    /**
     * Shown state, or null while the overlay is hidden.
     */
    private StateView _currentState = null;

    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * The event signal carries CLICK, DOUBLECLICK and ENTERVIEW from this view; the property
     * signal carries "state" changes.
     */
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;

    /**
     * Passed to each SlideshowAnimator.
     */
    private final Object _animationSynchronizer = new Object();
    /**
     * The running transition; cleared when it completes or when a new showState cancels it.
     */
    private SlideshowAnimator _animator = null;
    /** Told done when the running transition ends or is replaced. */
    private IOverlayActionTarget.ExecutionDelegate _transitionDelegate = null;

    /**
     * The current slideshow, or null when none runs. A paused slideshow keeps its task, with
     * _slideshowPaused set.
     */
    private PlaySlideshowTask _slideshowTask = null;
    private boolean _slideshowPaused = false;

    /**
     * Drag distance along the swipe axis since touch down.
     */
    private float _swipeDistance = 0f;
    /**
     * Set once a fling or a release has stepped, so one gesture moves at most one state.
     */
    private boolean _swipeHandled = false;

    private final Signal.Handler<IContent> _stateReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent data) {
            // Any state's readiness may change the overlay's, because only the shown state counts.
            updateReadyState();
        }
    };

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            _swipeDistance = 0f;
            _swipeHandled = false;
            // Touches are claimed only when swiping is allowed.
            return _overlay.swipeBehavior != MultiStateOverlay.SwipeBehavior.NONE;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            dispatchEvent(OnEventOverlayBinding.Type.CLICK);
            // Taps are published as events but not consumed.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
            return false;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D distance) {
            if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE || _states.size() < 2) {
                return null;
            }
            // The drag along the swipe axis stays with this overlay, so the page does not move.
            OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
            descriptor.delta = new OnGestureListener.Vector2D(distance);
            // The cross axis is left unconsumed.
            descriptor.consumed = isHorizontalSwipe()
                    ? new OnGestureListener.Vector2D(distance.x, 0)
                    : new OnGestureListener.Vector2D(0, distance.y);
            return descriptor;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D rawDelta, OnGestureListener.Vector2D scrollExtent, OnGestureListener.ScrollDescriptor status) {
            // Accumulated here and checked on release in onUp.
            _swipeDistance += isHorizontalSwipe() ? rawDelta.x : rawDelta.y;
            return rawDelta;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A gesture that has already stepped does not step again.
            if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE || _swipeHandled) {
                return false;
            }
            float velocity = isHorizontalSwipe() ? velocityX : velocityY;
            if (velocity == 0f) {
                return false;
            }
            // A fling toward the start (left or up) moves to the next state.
            _swipeHandled = true;
            // Example: a left fling has a negative velocityX and calls swipe(true).
            swipe(velocity < 0);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE || _swipeHandled) {
                return false;
            }
            // Example: a width of 800 needs a drag of more than 200 px, so a 250 px drag toward
            // the start moves to the next state. A view with no size never steps.
            float size = isHorizontalSwipe() ? getWidth() : getHeight();
            if (size > 0 && Math.abs(_swipeDistance) > size / 4f) {
                _swipeHandled = true;
                // Dragging toward the start scrolls by a positive distance.
                swipe(_swipeDistance > 0);
                return true;
            }
            return false;
        }
    };

    public MultiStateOverlayView(CollectionContext context,
                                 DynamicContentContext contentContext,
                                 MultiStateOverlay overlay,
                                 IOverlayDataStore dataStore,
                                 OverlayFactory overlayFactory,
                                 PlaySlideshowTaskFactory slideshowTaskFactory,
                                 SignalFactory signalFactory,
                                 ThreadUtils threadUtils) {
        super(context.getActivity());

        _collectionContext = context;
        _contentContext = contentContext;
        _overlay = overlay;
        _dataStore = dataStore;
        _slideshowTaskFactory = slideshowTaskFactory;
        _threadUtils = threadUtils;
        _bindingService = context.getOverlayBindingActionService();
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // The real scale arrives through setScalingFactor once the view is placed.
        for (MultiStateOverlay.State state : overlay.states.values()) {
            // Each state starts hidden behind this view's blocker and reports readiness to
            // _stateReadyHandler; _states follows the iteration order of overlay.states, and that
            // order is used everywhere else.
            StateView stateView = overlayFactory.createStateView(context, contentContext, state, 1f, dataStore);
            stateView.getLifecycleDelegate().addVisibilityBlocker(this);
            stateView.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
            _states.add(stateView);
            addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // Created after the states, so that its overrides can forward to every one of them.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onInView() {
                // Computed before super.onInView runs, so ENTERVIEW is dispatched only when the
                // overlay was not already in view.
                boolean entering = getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                registerStateReadyHandlers();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onInView();
                }
                if (entering) {
                    dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                registerStateReadyHandlers();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                registerStateReadyHandlers();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                // The slideshow and queued binding work stop before the shown state is saved and
                // the states exit far; null is saved while hidden.
                stopSlideshow();
                cancelPendingBindingTasks();
                _dataStore.storeDataForOverlay(_overlay, _currentState != null ? _currentState.getName() : null);
                super.onExitFar();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                if (_currentState != null) {
                    // Regaining focus reactivates only the shown state.
                    _currentState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stopSlideshow();
                for (StateView state : _states) {
                    // Every state, shown or not, is told it is no longer active.
                    state.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                }
            }
        };

        // A state shown before the article was unloaded wins over the default.
        Object stored = dataStore.retrieveDataForOverlay(overlay);
        // A stored String is looked up, and an unknown name leaves the overlay hidden; without a
        // stored String the default applies.
        StateView initial = stored instanceof String ? findState((String) stored) : initialState();
        // Applied without animation, after _lifecycleDelegate is assigned, so the focus and ready
        // checks in showState can run.
        showState(initial, 0, null);
    }

    // ---------------------------------------------------------------------------------------------
    // States
    // ---------------------------------------------------------------------------------------------

    private StateView initialState() {
        // hiddenUntilTriggered starts with no state, and without a default the first state is
        // used. A default id that matches no state also gives null, which leaves the overlay
        // hidden.
        if (_overlay.hiddenUntilTriggered || _overlay.defaultState == null) {
            return _overlay.hiddenUntilTriggered || _states.isEmpty() ? null : _states.get(0);
        }
        return findState(_overlay.defaultState.id);
    }

    private StateView findState(String id) {
        if (id != null) {
            for (StateView state : _states) {
                if (id.equals(state.getName())) {
                    return state;
                }
            }
        }
        return null;
    }

    int getCurrentStateIndex() {
        // Returns -1 when no state is shown.
        return _states.indexOf(_currentState);
    }

    private boolean isHorizontalSwipe() {
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
    }

    private void swipe(boolean towardNext) {
        // Reverse behaviors flip the direction: on HORIZONTAL_REVERSE a left fling (towardNext
        // true) moves back one state.
        boolean reverse = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
        stopSlideshow();
        // A swipe stops at the ends unless the overlay is circular.
        stepState(towardNext != reverse, !_overlay.circularViewEnabled, null);
    }

    /**
     * Moves one state forward or back. At either end it wraps, unless the overlay is not circular
     * or the caller asks to stop there.
     */
    private void stepState(boolean forward, boolean stopAtEnd, IOverlayActionTarget.ExecutionDelegate delegate) {
        int count = _states.size();
        if (count == 0) {
            finish(delegate);
            return;
        }
        int current = getCurrentStateIndex();
        // With no state shown, forward starts at the first state and backward at the last.
        // Example: 3 states at index 2 going forward give 3, which wraps to 0 only when the
        // overlay is circular and stopAtEnd is false.
        int next = current < 0 ? (forward ? 0 : count - 1) : current + (forward ? 1 : -1);
        if (next < 0 || next >= count) {
            if (stopAtEnd || !_overlay.circularViewEnabled) {
                // The delegate is told done even when nothing changes.
                finish(delegate);
                return;
            }
            next = (next + count) % count;
        }
        showState(_states.get(next), _overlay.stateTransitionDuration, delegate);
    }

    /**
     * Makes {@code target} the shown state (null hides all), cross-fading over {@code duration} ms.
     * Main thread only. The delegate is told done once the change is complete.
     */
    void showState(StateView target, int duration, IOverlayActionTarget.ExecutionDelegate delegate) {
        // A transition still running is ended at once; its caller is released.
        if (_animator != null) {
            _animator.cancel();
            _animator = null;
        }
        finish(_transitionDelegate);
        _transitionDelegate = null;

        final StateView previous = _currentState;
        // Same state: the delegate is released at once and no "state" change is published.
        if (target == previous) {
            finish(delegate);
            return;
        }
        // Set before any callbacks and before publishing, so listeners see the new state.
        _currentState = target;

        DpsLog.d(DpsLogCategory.MSO, "MSO %s: state %s -> %s", _overlay.id,
                previous != null ? previous.getName() : null, target != null ? target.getName() : null);

        if (previous != null) {
            previous.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
        }
        // The new state is activated only while the overlay is focused; otherwise onFocus
        // activates it later.
        if (target != null && _lifecycleDelegate != null && _lifecycleDelegate.isFocused()) {
            target.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
        }

        IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
        change.view = this;
        change.name = "state";
        change.value = target != null ? target.getName() : null;
        // Published before the visual change has finished.
        _propertyChangeSignal.dispatch(change);

        // Animating needs a positive duration and an attached view; otherwise the change happens
        // at once.
        if (duration > 0 && isAttachedToWindow()) {
            // This delegate is released when the animation completes, or by the next showState.
            _transitionDelegate = delegate;
            final SlideshowAnimator animator = new SlideshowAnimator(this, target, previous, duration, _animationSynchronizer);
            animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
                @Override
                public void onDispatch(StateView data) {
                    // A newer transition may already have replaced _animator.
                    if (_animator == animator) {
                        _animator = null;
                    }
                    // If a later showState made previous current again, it keeps its activation.
                    if (previous != null && previous != _currentState) {
                        previous.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                    }
                    IOverlayActionTarget.ExecutionDelegate pending = _transitionDelegate;
                    _transitionDelegate = null;
                    finish(pending);
                }
            });
            _animator = animator;
            animator.start();
        } else {
            if (target != null) {
                // Immediate path: the new state is reset and unblocked, and the old one is blocked
                // and deactivated.
                target.resetToInitialState();
                target.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
            if (previous != null) {
                previous.getLifecycleDelegate().addVisibilityBlocker(this);
                previous.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
            }
            finish(delegate);
        }
        // Runs on both paths, so readiness follows the new state at once.
        updateReadyState();
    }

    /**
     * Binding actions queued by this overlay's events must not run once it is unloaded.
     */
    private void cancelPendingBindingTasks() {
        // Cancels this overlay id's queued tasks for every event type; skipped when the content is
        // not an Article.
        if (_bindingService != null && _contentContext.getDynamicContent() instanceof Article) {
            for (OnEventOverlayBinding.Type type : OnEventOverlayBinding.Type.values()) {
                _bindingService.cancelEventTasksForOverlay((Article) _contentContext.getDynamicContent(), type, _overlay.id);
            }
        }
    }

    private static void finish(IOverlayActionTarget.ExecutionDelegate delegate) {
        if (delegate != null) {
            delegate.done();
        }
    }

    private void registerStateReadyHandlers() {
        // Exit far drops all ready handlers of a delegate, so they are added again on reload.
        for (StateView state : _states) {
            state.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
        }
    }

    /**
     * Ready when the shown state is, or at once while hidden.
     */
    private void updateReadyState() {
        if (_lifecycleDelegate == null) {
            return;
        }
        // Example: a shown state at ReadyState NONE makes the overlay NONE, and a hidden overlay
        // (null state) is FULL.
        boolean ready = _currentState == null
                || _currentState.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;
        _lifecycleDelegate.setReadyState(ready ? IContentLifecycle.ReadyState.FULL : IContentLifecycle.ReadyState.NONE);
    }

    // ---------------------------------------------------------------------------------------------
    // Slideshow
    // ---------------------------------------------------------------------------------------------

    private void startSlideshow(boolean reverseDirection, boolean stopAtEnd, int delayInMs, int transitionDurationInMs,
                                int loopCount) {
        // Only one slideshow runs at a time.
        stopSlideshow();
        // A transition duration that is not positive falls back to the overlay's.
        int duration = transitionDurationInMs > 0 ? transitionDurationInMs : _overlay.stateTransitionDuration;
        _slideshowTask = _slideshowTaskFactory.createTask(this, reverseDirection, stopAtEnd, delayInMs, duration, loopCount);
        _slideshowPaused = false;
        // The first step comes after the delay.
        scheduleSlideshowStep(_slideshowTask);
    }

    void scheduleSlideshowStep(PlaySlideshowTask task) {
        // Steps from a replaced or paused task are not queued.
        if (task == _slideshowTask && !_slideshowPaused) {
            _threadUtils.postOnUiThread(task, task.delayInMs, true);
        }
    }

    void stopSlideshow() {
        if (_slideshowTask != null) {
            // stop marks the task, so any run of it that still executes returns at once.
            _slideshowTask.stop();
            _threadUtils.removeUiThreadRunnable(_slideshowTask);
            _slideshowTask = null;
        }
        _slideshowPaused = false;
    }

    private void pauseSlideshow() {
        // Pausing keeps the task so that Start can resume it; only the queued step is removed.
        if (_slideshowTask != null && !_slideshowPaused) {
            _slideshowPaused = true;
            _threadUtils.removeUiThreadRunnable(_slideshowTask);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Actions and bindings
    // ---------------------------------------------------------------------------------------------

    /**
     * Called on a binding worker thread; the work is done on the UI thread.
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate executionDelegate,
                              final OnEventOverlayBinding.Type event) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each action's delegate is released in performAction, on the UI thread.
                performAction(action, executionDelegate);
            }
        });
    }

    private void performAction(OverlayAction action, ExecutionDelegate delegate) {
        DpsLog.d(DpsLogCategory.MSO, "MSO %s handling action %s", _overlay.id, action.getClass().getSimpleName());
        if (action instanceof ChangeStateOverlayAction) {
            // An unknown state name is logged and the delegate released, with nothing changed.
            StateView target = findState(((ChangeStateOverlayAction) action).state);
            if (target == null) {
                DpsLog.w(DpsLogCategory.MSO, "MSO %s has no state %s", _overlay.id, ((ChangeStateOverlayAction) action).state);
                finish(delegate);
            } else {
                // A manual state change ends any running slideshow first.
                stopSlideshow();
                showState(target, _overlay.stateTransitionDuration, delegate);
            }
        } else if (action instanceof NextStateOverlayAction) {
            NextStateOverlayAction next = (NextStateOverlayAction) action;
            stopSlideshow();
            stepState(next.isForwardDirection, next.stopAtEnd, delegate);
        } else if (action instanceof PlaySlideshowOverlayAction) {
            PlaySlideshowOverlayAction play = (PlaySlideshowOverlayAction) action;
            // Toggle stops a running slideshow; otherwise a new slideshow replaces any current
            // one. The delegate is released at once, not when the slideshow ends.
            if (play.toggle && _slideshowTask != null) {
                stopSlideshow();
            } else {
                startSlideshow(play.reverseDirection, play.stopAtEnd, play.delayInMs,
                        play.stateTransitionDurationInMs, play.loopCount);
            }
            finish(delegate);
        } else if (action instanceof StartOverlayAction) {
            // Start resumes a paused slideshow. With none running, it starts one from
            // PlaySlideshowOverlayAction's defaults but with the action's stopAtEnd and loopCount.
            // A slideshow that is running and not paused is left alone.
            if (_slideshowTask != null && _slideshowPaused) {
                _slideshowPaused = false;
                scheduleSlideshowStep(_slideshowTask);
            } else if (_slideshowTask == null) {
                PlaySlideshowOverlayAction defaults = new PlaySlideshowOverlayAction();
                startSlideshow(defaults.reverseDirection, ((StartOverlayAction) action).stopAtEnd, defaults.delayInMs,
                        defaults.stateTransitionDurationInMs, action.loopCount);
            }
            finish(delegate);
        } else if (action instanceof PauseOverlayAction) {
            // Pausing keeps the shown state.
            pauseSlideshow();
            finish(delegate);
        } else if (action instanceof StopOverlayAction) {
            // Stop ends the slideshow but, unlike Reset, keeps the shown state.
            stopSlideshow();
            finish(delegate);
        } else if (action instanceof ResetOverlayAction) {
            stopSlideshow();
            // Returns to the initial state without animation; a stored state is not reapplied.
            showState(initialState(), 0, delegate);
        } else {
            DpsLog.w(DpsLogCategory.MSO, "Unhandled action %s", action);
            finish(delegate);
        }
    }

    /**
     * A match binding that sets "state" switches to the state named by the binding's value for the
     * result.
     */
    @Override
    public void handleMatch(final MatchOverlayBinding match, final boolean value) {
        if (!"state".equals(match.attributeToSet)) {
            return;
        }
        // Example: a result of true uses valueToSetIfMatch, and a null id leaves the state alone.
        final String stateId = value ? match.valueToSetIfMatch : match.valueToSetIfNoMatch;
        if (stateId == null) {
            return;
        }
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StateView target = findState(stateId);
                if (target != null) {
                    // Unknown ids are ignored; no delegate waits on a match result.
                    showState(target, _overlay.stateTransitionDuration, null);
                }
            }
        });
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService actionService) {
        // Each state registers its own children.
        for (StateView state : _states) {
            state.registerChildrenForBinding(actionService);
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService actionService) {
        for (StateView state : _states) {
            state.unregisterChildrenForBinding(actionService);
        }
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        // A new event object is built for each dispatch.
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    // ---------------------------------------------------------------------------------------------
    // IOverlayView / IScalableContent
    // ---------------------------------------------------------------------------------------------

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // True if any state accepted the layer type.
        boolean result = false;
        for (StateView state : _states) {
            if (state.setLayerType(layerType)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Every state is loaded, so all of them count.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        int estimate = 0;
        for (StateView stateView : _states) {
            // Sum over all states for the given lifecycle state.
            estimate += stateView.getMemoryEstimate(state);
        }
        return estimate;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean isScaleEnd) {
        for (StateView state : _states) {
            state.setScalingFactor(anchorScalingFactor, scalingFactor, viewport, isScaleEnd);
        }
        // The children are laid out again after scaling.
        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean inMotion) {
        for (StateView state : _states) {
            state.setViewportWhenScaled(viewport, inMotion);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (StateView state : _states) {
            // Every state gets the same specs, and this view takes the spec sizes whatever their
            // mode.
            state.measure(widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (StateView state : _states) {
            // Each state is placed at the top-left at its measured size; the l, t, r and b
            // arguments are not used.
            state.layout(0, 0, state.getMeasuredWidth(), state.getMeasuredHeight());
        }
    }
}
