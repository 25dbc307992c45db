package com.elretor.destinations.content.overlays;

import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.content.LoadPriority;
import com.elretor.destinations.content.delegates.ContentLifecycleDelegate;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.content.overlays.binding.OverlayBindingActionService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;

import java.util.concurrent.Executor;

/**
 * Standard lifecycle handling for overlays; adds capability to start overlay content
 * automatically or manually upon entering window view.
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {

    /**
     * @param content Overlay using this lifecycle delegate
     * @param bindingService Registers overlay with binding service.
     *  If service is null, overlay will not be registered.
     * @param shouldAutoStart Tells delegate the overlay is animating upon entering window view.
     * @param autoStartDelay Used if the overlay is animating. Delays the time
     *        between entering inView and starting the animation so all overlays do
     *        not start at the same time. If the delay is zero or less, the animation
     *        starts without delay.
     * @param executor Executor to delay animation start
     */
    public OverlayLifecycleDelegate(IOverlayView content,
                                    OverlayBindingActionService bindingService,
                                    boolean shouldAutoStart,
                                    int autoStartDelay,
                                    CollectionContext context,
                                    Executor executor,
                                    SignalFactory signalFactory) {
        // Every overlay delegate registers with the base class under the OVERLAY content type.
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
        _bindingService = bindingService;
        _autoStart = shouldAutoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;
        _context = context;

        // Without a context no stop handler is attached. The three-argument constructor always
        // takes this path.
        if (_context != null) {
            _fragmentPausedHandler = new Signal.Handler<Void>() {
                @Override
                public void onDispatch(Void paused) {
                    //Don't cancelAutoStart if changing configurations - e.g. orientation change
                    if (!_context.getActivity().isChangingConfigurations()) {
                        cancelAutoStart();
                    }
                }
            };
            // This handler is removed only in onExitFar. Until then it stays attached to the
            // fragment's stopped signal.
            _context.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
        } else {
            _fragmentPausedHandler = null;
        }
    }

    public OverlayLifecycleDelegate(IOverlayView content,
                                    boolean shouldAutoStart,
                                    int autoStartDelay,
                                    CollectionContext context,
                                    Executor executor,
                                    SignalFactory signalFactory) {
        this(content, null, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content,
                                    OverlayBindingActionService bindingService,
                                    SignalFactory signalFactory) {
        // Auto start is off and the executor is null. A positive delay with a null executor would
        // throw NullPointerException in autoStart.
        this(content, bindingService, false, 0, null, null, signalFactory);
    }


    @Override
    public void onInView() {
        // Registration runs on every transition into in-view, near and far, so the same overlay
        // can be registered more than once before being unregistered.
        registerWithBindingService();
        super.onInView();
        // Runs after super.onInView so canAutoStart checks state only after the base class has
        // handled the transition.
        autoStart();
        return;
    }

    public void onAutoStart() {
        // Override this one
        return;
    }

    /** Allows manual control of starting animation subclasses */
    public void manuallyStart() {
        // Outside IN_VIEW this only logs an error. In view it cancels any pending auto start and
        // starts nothing itself.
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",
                     _content.getClass().getSimpleName(),
                     _state);
        } else {
            cancelAutoStart();
        }
    }

    @Override
    public void onNear(int priority, WindowLocation location) {
        registerWithBindingService();
        super.onNear(priority, location);
        // If the starter already ran, cancel returns false and _starter stays set. Auto start then
        // will not fire again until onUnfocus resets it.
        cancelAutoStart();
    }

    @Override
    public void onFar(int priority, WindowLocation location) {
        registerWithBindingService();
        super.onFar(priority, location);
        cancelAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        cancelAutoStart();
        unregisterWithBindingService();
        if (_context != null) {
            _context.getFragment().getStoppedSignal().remove(_fragmentPausedHandler);
        }
    }

    @Override
    public void onFocus() {
        super.onFocus();
        autoStart();
        return;
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        // Unlike cancelAutoStart, this drops the starter even after it has run, so the next focus
        // can auto start again.
        resetAutoStart();
        return;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        // Removing the last blocker can make canAutoStart true, so a start is attempted here.
        boolean result = super.removeVisibilityBlocker(blocker);
        autoStart();
        return result;
    }

    /**
     * All three conditions must hold: in view, focused and no visibility blockers.
     */
    protected boolean canAutoStart() {
        return (_state == IContentLifecycle.LifecycleState.IN_VIEW)
               && _isFocused
               && _visibilityBlockers.isEmpty();
    }

    /**
     * At most one starter exists at a time. While _starter is non-null, no new start is scheduled.
     */
    private void autoStart() {
        if (_autoStart) {        // if we're supposed to start the animation,
            if (_starter == null) { // and we're not already starting it,
                if (canAutoStart()) {   // and we're currently in view, focused and not blocked,
                    // A zero or negative delay with no executor runs the starter synchronously on
                    // the calling thread. A positive delay always needs an executor.
                    if (_autoStartDelay <= 0) { // start the animation,
                        _starter = new DelayedStarter(0);
                        if (_executor != null) {
                            _executor.execute(_starter);
                        } else {
                            _starter.run(); // synchronously run starter, if no executor is provided
                        }
                    } else {                // or start the animation after a delay,
                        _starter = new DelayedStarter(_autoStartDelay);
                        _executor.execute(_starter);
                    }
                }
            }
        }
    }

    protected void resetAutoStart() {
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    /**
     * A starter that has already run is kept, so auto start fires only once per focus cycle.
     */
    private void cancelAutoStart() {
        if (_starter != null) {
            boolean canceled = _starter.cancel();
            if (canceled) {
                _starter = null;
            }
        }
    }

    private void registerWithBindingService() {
        if (_bindingService != null) {
            Article article = (Article)((IOverlayView)_content).getContentContext().getDynamicContent();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article article = (Article)((IOverlayView)_content).getContentContext().getDynamicContent();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
    }

    /**
     * run and cancel synchronize on the starter itself. The timed wait releases the monitor so
     * cancel can set the flag and wake it early.
     */
    private class DelayedStarter implements Runnable {

        public DelayedStarter(int delay) {
            _delay = delay;
        }


        @Override
        public synchronized void run() {
            if (_delay > 0) {
                try {
                    // Waits up to _delay milliseconds. For example, with a delay of 500, a cancel
                    // at about 100 ms ends the wait early, and the canceled flag then prevents the
                    // start.
                    wait(_delay);
                } catch (InterruptedException e) {
                    // do nothing; just start it
                }
            }

            if (!_canceled) {
                // onAutoStart is overridden by subclasses to start their content
                if ((_state == IContentLifecycle.LifecycleState.IN_VIEW) && _isFocused) {
                    // Set before onAutoStart so that any later cancel reports the start as having
                    // happened.
                    _hasStarted = true;
                    onAutoStart();
                }
            }

        }


        /**
         * Returns true only if the start has not happened yet. Because both methods are
         * synchronized, a cancel during onAutoStart blocks until run finishes.
         */
        public synchronized boolean cancel() {
            _canceled = true;
            notifyAll();
            return !_hasStarted;
        }



        private boolean _canceled = false;
        private boolean _hasStarted = false;
        private int _delay;

    }


    private Executor _executor;
    private boolean _autoStart;
    private int _autoStartDelay;
    private DelayedStarter _starter;
    private OverlayBindingActionService _bindingService;
    private final CollectionContext _context;
    private final Signal.Handler<Void> _fragmentPausedHandler;
}
