/*
 * Combines up to three content layers into one IContent whose lifecycle calls fan out to each
 * layer's own delegate. Ready-state changes of the background and foreground come back through
 * _layerReadyHandler into updateReadyState, which sets this view's own ready state and, on each
 * change of the foreground, either fades it in and then blocks the background or restores the
 * background. _foregroundShown and _fadeInAnimator carry that state between calls and are touched
 * only on the main thread.
 */
package com.elretor.destinations.content;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.content.delegates.ContentLifecycleDelegate;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacks up to three layers of the same content: a cheap background (thumbnail or low-resolution
 * render), the foreground, and a viewport layer that renders the visible region while zoomed. The
 * view counts as ready (FULL) as soon as the background or the foreground is. When the foreground
 * becomes ready it fades in over the background, which is then hidden with a visibility blocker
 * until the foreground drops out again.
 */
public class CrossfadeView extends FrameLayout implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    /**
     * Used when the constructor gets a negative duration; a duration of 0 is kept and makes
     * showForeground swap the layers without a fade.
     */
    private static final int DEFAULT_ANIMATION_DURATION_MS = 250;

    private final IContent _background;
    private final IContent _foreground;
    private final IContent _viewport;
    /**
     * Only the non-null layers, in z order; every fan-out loop walks this list, so a missing
     * background or viewport is simply skipped.
     */
    private final List<IContent> _layers = new ArrayList<IContent>();
    private final int _animationDuration;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Non-null only while a fade runs; cleared by cancelFadeIn and by the listener's
     * onAnimationEnd.
     */
    private ObjectAnimator _fadeInAnimator = null;
    /**
     * Whether the foreground was last seen ready, so updateReadyState acts only on a change and
     * showForeground runs once per transition to FULL.
     */
    private boolean _foregroundShown = false;

    /**
     * Called whenever a background or foreground layer changes its ready state.
     */
    private final Signal.Handler<IContent> _layerReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent data) {
            // Signals may dispatch on any thread, but updateReadyState touches views, alpha and
            // animators, so off the main thread the work is posted to it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                updateReadyState();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateReadyState();
                    }
                });
            }
        }
    };

    /**
     * @param background        low-resolution layer shown first, may be null
     * @param foreground        the full layer, must not be null
     * @param viewport          zoomed-region layer, may be null
     * @param animationDuration fade-in time of the foreground in ms, -1 for the default
     */
    public CrossfadeView(Activity activity,
                         LoadPriority.ContentType contentType,
                         IContent background,
                         IContent foreground,
                         IContent viewport,
                         SignalFactory signalFactory,
                         int animationDuration) {
        super(activity);

        if (foreground == null) {
            throw new IllegalArgumentException("Foreground content must not be null");
        }

        _background = background;
        _foreground = foreground;
        _viewport = viewport;
        // Example: -1 becomes 250 ms, while 0 stays 0 and disables the fade.
        _animationDuration = animationDuration < 0 ? DEFAULT_ANIMATION_DURATION_MS : animationDuration;

        // Z order: background, foreground, viewport.
        for (IContent layer : new IContent[] {background, foreground, viewport}) {
            if (layer != null) {
                _layers.add(layer);
                // Each layer fills the whole view, so later layers cover earlier ones completely.
                addView(layer.getView(), new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }

        // Each override runs the base handling first and then forwards the same call to every
        // layer.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                // Handlers are registered again before forwarding, because layers drop them on
                // exit far and a layer may report ready while loading from this call.
                registerReadyHandlers();
                for (IContent layer : _layers) {
                    layer.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                registerReadyHandlers();
                for (IContent layer : _layers) {
                    layer.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                registerReadyHandlers();
                for (IContent layer : _layers) {
                    layer.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (IContent layer : _layers) {
                    layer.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                // The layers drop every ready handler on exit far; they are registered again on
                // the next load.
                for (IContent layer : _layers) {
                    layer.getLifecycleDelegate().onExitFar();
                }
                // No dispatch will arrive from the unloaded layers, since their handlers are gone,
                // so the ready state is read from them directly.
                updateReadyState();
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IContent layer : _layers) {
                    layer.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IContent layer : _layers) {
                    layer.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // Registering and evaluating once here catches a layer that is already FULL and so would
        // never dispatch a change.
        registerReadyHandlers();
        updateReadyState();
    }

    /**
     * The viewport layer is never registered, so its readiness never affects this view's state.
     */
    private void registerReadyHandlers() {
        // Adding the same handler twice is a no-op in the layer delegates.
        if (_background != null) {
            _background.getLifecycleDelegate().addReadyToDisplayHandler(_layerReadyHandler);
        }
        _foreground.getLifecycleDelegate().addReadyToDisplayHandler(_layerReadyHandler);
    }

    /**
     * Derives this view's ready state from its layers and runs the crossfade when the foreground
     * becomes ready. Main thread only.
     */
    private void updateReadyState() {
        // Any state other than FULL counts as not ready.
        boolean foregroundReady = _foreground.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;
        boolean backgroundReady = _background != null
                && _background.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;

        // Example: foreground turns FULL with _foregroundShown false, so it is shown; it later
        // drops to NONE with _foregroundShown true, so the fade stops and the background is
        // unblocked.
        if (foregroundReady && !_foregroundShown) {
            _foregroundShown = true;
            showForeground(backgroundReady);
        } else if (!foregroundReady && _foregroundShown) {
            _foregroundShown = false;
            cancelFadeIn();
            // A cancelled fade may have left the foreground partly transparent; it is reset so it
            // draws fully when it becomes ready again.
            _foreground.getView().setAlpha(1f);
            // The background covers for the foreground again.
            if (_background != null) {
                _background.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
        }

        // Example: background FULL and foreground NONE still gives FULL, so the view counts as
        // displayable with just the low-resolution layer.
        _lifecycleDelegate.setReadyState(foregroundReady || backgroundReady
                ? IContentLifecycle.ReadyState.FULL
                : IContentLifecycle.ReadyState.NONE);
    }

    private void showForeground(boolean backgroundVisible) {
        cancelFadeIn();
        final View foregroundView = _foreground.getView();
        // A fade needs a ready background to fade over, a positive duration, and a visible,
        // attached view; in any other case the swap is immediate.
        if (backgroundVisible && _animationDuration > 0 && getVisibility() == View.VISIBLE && isAttachedToWindow()) {
            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "CrossfadeView(%x) fading in foreground over %d ms", hashCode(), _animationDuration);
            // Alpha is set to 0 before starting so the foreground does not show at full opacity
            // for a frame.
            foregroundView.setAlpha(0f);
            _fadeInAnimator = ObjectAnimator.ofFloat(foregroundView, "alpha", 0f, 1f);
            _fadeInAnimator.setDuration(_animationDuration);
            _fadeInAnimator.addListener(new AnimatorListenerAdapter() {
                // onAnimationEnd also runs after a cancel, so this flag keeps a cancelled fade
                // from hiding the background.
                private boolean _cancelled = false;

                @Override
                public void onAnimationCancel(Animator animation) {
                    _cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    _fadeInAnimator = null;
                    // Also checks _foregroundShown, so a foreground that dropped out during the
                    // fade does not leave the background blocked.
                    if (!_cancelled && _foregroundShown) {
                        hideBackground();
                    }
                }
            });
            _fadeInAnimator.start();
        } else {
            foregroundView.setAlpha(1f);
            hideBackground();
        }
    }

    private void hideBackground() {
        if (_background != null) {
            // This view is the blocker token; removeVisibilityBlocker(this) in updateReadyState
            // removes the same entry.
            _background.getLifecycleDelegate().addVisibilityBlocker(this);
        }
    }

    private void cancelFadeIn() {
        if (_fadeInAnimator != null) {
            // The field is cleared before cancel, since cancel runs the listener's
            // onAnimationCancel and onAnimationEnd right away and they should see the animation as
            // already gone.
            ObjectAnimator animator = _fadeInAnimator;
            _fadeInAnimator = null;
            animator.cancel();
        }
    }

    /**
     * When disabled, the foreground (e.g. a PDF page with links) takes no gestures.
     */
    public void setForegroundEnabled(boolean enabled) {
        _foreground.getView().setEnabled(enabled);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int type) {
        // Applies the type to this view first and then to every layer, and reports true whatever
        // the layers return.
        setLayerType(type, null);
        for (IContent layer : _layers) {
            layer.setLayerType(type);
        }
        return true;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Sum of the present layers' estimates for the given state; the foreground always
        // contributes because it cannot be null.
        int estimate = 0;
        for (IContent layer : _layers) {
            estimate += layer.getMemoryEstimate(state);
        }
        return estimate;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean isScaleEnd) {
        for (IContent layer : _layers) {
            // Layers that are not IScalableContent keep their size and get no scale or viewport.
            if (layer instanceof IScalableContent) {
                ((IScalableContent) layer).setScalingFactor(anchorScalingFactor, scalingFactor, viewport, isScaleEnd);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean inMotion) {
        for (IContent layer : _layers) {
            if (layer instanceof IScalableContent) {
                ((IScalableContent) layer).setViewportWhenScaled(viewport, inMotion);
            }
        }
    }

    @Override
    public void onImmediateScreenEnter() {
        // Only layers that listen for immediate screen changes are told; the others are skipped.
        for (IContent layer : _layers) {
            if (layer instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) layer).onImmediateScreenEnter();
            }
        }
    }

    @Override
    public void onImmediateScreenExit() {
        for (IContent layer : _layers) {
            if (layer instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) layer).onImmediateScreenExit();
            }
        }
    }
}
