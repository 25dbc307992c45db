/*
 * An image button overlay that renders a normal and a pressed bitmap off the UI thread and
 * combines them into a state-list drawable, so the view's pressed state picks which image shows.
 * The lifecycle delegate built in the constructor drives loading: nearing or entering view starts
 * rendering, while going far, outside or exiting far cancels renders and releases the bitmaps.
 * Exiting far also saves the pressed flag to the overlay data store, which the constructor reads
 * back. Touches arrive through the exposed gesture listener rather than onTouchEvent, and an up
 * that no other gesture has claimed dispatches a CLICK on the event signal. Match bindings and
 * start actions come back in through handleMatch and executeAction.
 */
package com.elretor.destinations.content.overlays;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.elretor.destinations.analytics.OverlayTracker;
import com.elretor.destinations.articlemodel.ButtonOverlay;
import com.elretor.destinations.articlemodel.IOverlayBinding;
import com.elretor.destinations.articlemodel.MatchOverlayBinding;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.articlemodel.OverlayAction;
import com.elretor.destinations.articlemodel.StartOverlayAction;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.collectionview.gesture.HasOnDoubleTapListener;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.content.AbstractRenderer;
import com.elretor.destinations.content.IContent;
import com.elretor.destinations.content.RendererFactory;
import com.elretor.destinations.content.delegates.ContentLifecycleDelegate;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.content.overlays.binding.IBindableOverlayView;
import com.elretor.destinations.content.overlays.binding.IOverlayActionTarget;
import com.elretor.destinations.content.overlays.binding.OverlayBindingActionService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.image.RefCountedBitmap;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;

public class ButtonOverlayView extends ImageButton 
        implements ScaleGestureDetector.OnScaleGestureListener,
                HasOnDoubleTapListener, HasOnGestureListener, IContent,
                IBindableOverlayView,
                IOverlayActionTarget {

    /**
     * A single listener object serves as both the gesture listener and the double-tap listener
     * handed out below.
     */
    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;

    /**
     * The pressed state captured at onDown, so a scroll, scale or double tap can undo the
     * provisional press that onDown applies.
     */
    private boolean _isPressedBeforeOnDown = false;

    /**
     * Each state has a renderer, a future and a bitmap. The future stays non-null from the start
     * of a render until unloadAssets, so loadAssets never starts a second render in between. The
     * bitmap is a counted reference that unloadAssets releases.
     */
    private AbstractRenderer _upStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;

    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;

    private OverlayTracker _tracker = null;

    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;

    private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;

    private final DynamicContentContext _contentContext;

    private final ButtonOverlay _overlay;

    /**
     * When true, a tap leaves the button pressed, so its look is left to handleMatch.
     */
    private final boolean _hasMatchBinding;

    private ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * The summed byte estimates of both state bitmaps. getMemoryEstimate reports it only for
     * IN_VIEW.
     */
    private final int _memoryEstimate;

    ButtonOverlayView(
            CollectionContext collectionContext,
            DynamicContentContext contentContext,
            ButtonOverlay overlay,
            final IOverlayDataStore store,
            RendererFactory rendererFactory,
            SignalFactory signalFactory,
            ThreadUtils threadUtils,
            BitmapUtils bitmapUtils) {
        // The activity from the collection context is the view's Android context.
        super(collectionContext.getActivity());

        _bindingService = collectionContext.getOverlayBindingActionService();
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        _contentContext = contentContext;

        _overlay = overlay;

        _tracker = new OverlayTracker(
            _overlay,
            (Article)contentContext.getDynamicContent(),
            collectionContext.getCollectionElement()
        );

        // A null description leaves the view's default content description in place.
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // The scan stops at the first match binding. A null bindings list leaves the flag false.
        boolean hasMatchBinding = false;
        if (null != _overlay.bindings) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatchBinding;

        // The button drops its platform background and padding, and FIT_XY stretches the bitmap to
        // the view's bounds, so only the rendered asset shows.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();
        // A missing asset leaves its renderer null, and loadAssets and allBitmapsAreLoaded then
        // treat that state as not needed.
        if (_overlay.normalAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(_overlay.normalAsset);
        }
        if (_overlay.downAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(_overlay.downAsset);
        }

        // Reapplies any pressed flag saved by an earlier onExitFar for this overlay.
        restoreFromDataStore(store);

        // Loading follows the base lifecycle handling on the way in, and unloading comes before it
        // on the way out.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int subPriority, WindowLocation windowLocation) {
                super.onNear(subPriority, windowLocation);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
            }

            @Override
            public void onFar(int subPriority, WindowLocation windowLocation) {
                unloadAssets();
                super.onFar(subPriority, windowLocation);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                // Saves the pressed flag so a view rebuilt later for the same overlay starts in
                // the same state.
                storeIntoDataStore(store);
                super.onExitFar();
            }
        };

        restoreFromDataStore(store);

        // A missing asset adds 0, so a button with only a normal asset reports just that one
        // bitmap's size.
        final int upStateMemoryEstimate = _overlay.normalAsset == null ? 0 :
                bitmapUtils.getEstimatedBitmapSizeInBytes(
                    _overlay.normalAsset.size.width, _overlay.normalAsset.size.height);

        final int downStateMemoryEstimate = _overlay.downAsset == null ? 0 :
                bitmapUtils.getEstimatedBitmapSizeInBytes(
                    _overlay.downAsset.size.width, _overlay.downAsset.size.height);

        _memoryEstimate = upStateMemoryEstimate + downStateMemoryEstimate;
    }

    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                _isPressedBeforeOnDown = isPressed();
                // Each gesture starts unclaimed. Any handler below that sets this stops onUp from
                // dispatching a click.
                _gestureHandled = false;
                // The press shows right away. Later handlers either clear it or restore the state
                // saved above.
                setPressed(true);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                // A long press claims the gesture, so lifting the finger afterwards sends no
                // click.
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // With a match binding the press stays on, so the button looks selected until
                // handleMatch says otherwise.
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                // Returns false even when a click was dispatched.
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDirection) {
                // A scroll starting over the button cancels the tap, puts back the earlier pressed
                // state and claims the gesture. Returning null offers no scroll of its own.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                // A double tap is not a click, so it restores the prior state and claims the
                // gesture.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A pinch that begins over the button cancels the tap the same way a scroll does. It
        // returns false so the scale gesture is not consumed.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}

    /**
     * If every needed bitmap is already held, it only reports FULL readiness. Otherwise it
     * refreshes each renderer's load priority from the delegate and starts a render only for a
     * state that has no future yet.
     */
    private void loadAssets() {
        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            if (_upStateRenderer != null) {
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }
            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {

            @Override
            public void onSuccess(final RefCountedBitmap result) {
                // Lifecycle states are compared by ordinal. If the view fell below NEAR while the
                // render ran, the result is released and dropped rather than kept for a view that
                // no longer wants it.
                if (_lifecycleDelegate.getLifecycleState().ordinal()
                        < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    if (result != null) {
                        result.release();
                    }
                    return;
                }
                // A null result is still stored. allBitmapsAreLoaded then stays false for that
                // state, so no drawable is built and readiness stays short of FULL.
                if (result == null) {
                    DpsLog.w(DpsLogCategory.HYPERLINKS,
                            "Failed to load button state! Resulting bitmap was null.");
                }
                // Identity comparison sends the result to the state whose renderer produced it.
                if (renderer == _downStateRenderer) {
                    _downStateBitmap = result;
                } else if (renderer == _upStateRenderer) {
                    _upStateBitmap = result;
                }
                // The drawable is built only once both needed bitmaps are present, and on the UI
                // thread because it changes the view.
                if (allBitmapsAreLoaded()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDrawable();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellations come from unloadAssets and are expected, so only other failures
                // are logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.w(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    /**
     * A state counts as loaded if it has no asset or its bitmap is held. With no assets at all
     * this is true at once, and loadAssets reports FULL without rendering.
     */
    private boolean allBitmapsAreLoaded() {
        return             (
                _overlay.downAsset == null
                || _downStateBitmap != null
            )
            && (
                _overlay.normalAsset == null
                || _upStateBitmap != null);
    }

    private void updateDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        // The pressed entry must be added first. StateListDrawable uses the first matching entry,
        // and the empty state set added next matches every state, so adding it first would hide
        // the pressed image.
        if (_downStateBitmap != null) {
            drawable.addState(
                new int[] {android.R.attr.state_pressed},
                new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            drawable.addState(
                new int[] {},
                new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }
        setImageDrawable(drawable);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false keeps ImageButton's own touch handling from toggling the pressed state.
        // Presses come only from the gesture listener.
        return false;
    }

    private void unloadAssets() {
        // The drawable is cleared before the bitmaps are released, so the view never draws a
        // released bitmap.
        setImageDrawable(null);
        // Each future is nulled after cancelling so the next loadAssets starts a fresh render. The
        // renderer is cancelled too, and then the bitmap reference is released.
        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }
        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    public OverlayTracker getTracker(){
        return _tracker;
    }

    /**
     * Returns false and never changes the layer type.
     */
    @Override
    public boolean setLayerType(int type) {
        return false;
    }

    /**
     * For example, IN_VIEW returns the summed estimate, while NEAR or any other state returns 0.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        switch (state) {
            case IN_VIEW:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    private void storeIntoDataStore(IOverlayDataStore store) {
        // The pressed flag is stored under this overlay's model object, the same key
        // restoreFromDataStore reads.
        store.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(IOverlayDataStore store) {
        Object data = store.retrieveDataForOverlay(getData());
        // Only a stored Boolean is applied. Null or any other type leaves the current pressed
        // state unchanged.
        if (data instanceof Boolean) {
            setPressed((Boolean)data);
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding matchOverlayBinding, boolean matches) {
        // Only the "selected" attribute is honoured, and any other attribute name is ignored. The
        // update goes through postSetPressed because this may be called off the main thread.
        if (matchOverlayBinding.attributeToSet.equals("selected")) {
            postSetPressed(matches);
        }
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * The event carries its type and this view as the source.
     */
    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    /**
     * A button has no child overlays, so both registration methods do nothing.
     */
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
    }

    @Override
    public void executeAction(
            OverlayAction actionToPerform,
            IOverlayActionTarget.ExecutionDelegate delegate,
            OnEventOverlayBinding.Type cause) {
        // A start action acts like a tap by posting a CLICK to the UI thread. done is reported
        // without waiting for that posted click. Any other action is logged as unhandled but still
        // reported done, so the caller is never left waiting.
        if (actionToPerform instanceof StartOverlayAction) {
            DpsLog.d(DpsLogCategory.OVERLAYS,
                    "Button is handling action %s: \"%s\"",
                    actionToPerform.getClass().getSimpleName(),
                    _overlay.id);
            _threadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                }
            });
            delegate.done();
        } else {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Unhandled action %s" ,actionToPerform);
            delegate.done();
        }
    }

    /**
     * Set true once a long press, scroll, scale, double tap or up has claimed the current gesture.
     * onDown resets it.
     */
    private boolean _gestureHandled;
    /**
     * Mirrors the last value passed to setPressed, so the focus handler below can reapply it.
     */
    private boolean _pressed;
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The base handler may call setPressed(false) when focus is lost, and that call overwrites
        // _pressed. So the value is read before calling super and reapplied after, keeping a
        // selected button selected.
        final boolean wasPressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(wasPressed);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        _pressed = pressed;
    }

    /**
     * Applies the state directly on the main thread, and posts it to the UI thread from any other
     * thread.
     */
    private void postSetPressed(final boolean pressed) {
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            _threadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setPressed(pressed);
                }

            });
        }
    }
}
