package com.elretor.destinations.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.signal.Signal;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * Animates the transition between two overlay states in a slideshow overlay.
 */
public class SlideshowAnimator implements Animator.AnimatorListener {

    @Inject AnimatorSetFactory _animatorSetFactory;

    private final Object _synchronizer;
    private final AnimatorSet _animatorSet;
    private final boolean _needsSoftwareRendering;
    private boolean _isCanceled = false;
    private boolean _isTerminated = false;
    private final MultiStateOverlayView _msoView;
    private final StateView _fadeInView;
    private final StateView _fadeOutView;
    private Signal.Handler<StateView> _handler;

    public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int duration, Object synchronizer) {
        // Injection has to run first, because _animatorSetFactory is read further down when the
        // set is created.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Either view may be null, but not both. A null view gets no animator, no layer change and
        // no visibility-blocker change.
        if (fadeInView == null && fadeOutView == null) {
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
        }

        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;
        _animatorSet = _animatorSetFactory.createAnimatorSet();

        Collection<Animator> animators = new ArrayList<Animator>();
        if (fadeInView != null) {
            Animator fadeInAnimator = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0, 1);
            fadeInAnimator.setDuration(duration);
            animators.add(fadeInAnimator);
        }

        if (fadeOutView != null) {
            Animator fadeOutAnimator = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1, 0);
            fadeOutAnimator.setDuration(duration);
            animators.add(fadeOutAnimator);
        }

        // The listener feeds onAnimationEnd into terminate(true), which is the only path that
        // dispatches _handler.
        _animatorSet.addListener(this);
        _animatorSet.playTogether(animators);

        // Layer types are only switched during the crossfade on ICE_CREAM_SANDWICH_MR1.
        _needsSoftwareRendering = (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }

    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler) {
        _handler = handler;
    }

    public void start() {
        // start and terminate lock the same shared object, so a start cannot interleave with a
        // termination running on another thread.
        synchronized (_synchronizer) {
            // Once terminate has run, start does nothing, so a cancelled or finished animator is
            // never restarted.
            if (!_isTerminated) {
                if (_fadeInView != null) {
                    if (_needsSoftwareRendering) {
                        // Set the fade-in view to render in software explicitly during the crossfade.
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }

                    // Before starting the animation, allow the fade in state to render onto the
                    // root state view.
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }

                if (_fadeOutView != null && _needsSoftwareRendering) {
                    // Set the fade-out view to render in software explicitly as well.
                    _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                }

                _animatorSet.start();
            }
        }
    }

    public void cancel() {
        // This causes the animations to immediately finish and not notify the underlying article
        // transition machinery that the crossfade animation has completed (e.g. without a call to
        // _handler.onDispatch(_fadeInView)).
        terminate(false);
    }

    /**
     * This is true only after cancel(). A crossfade that ran to completion leaves it false.
     */
    public boolean isCanceled() {
        return _isCanceled;
    }

    /**
     * The guard is _isCanceled, not _isTerminated. A cancel after a normal finish still runs once
     * more, and nothing runs after a cancel.
     */
    private void terminate(boolean isFinished) {
        synchronized (_synchronizer) {
            if (!_isCanceled) {
                _isTerminated = true;

                if (!isFinished) {
                    // _isCanceled must be set before end(). end() calls onAnimationEnd
                    // synchronously, and Java locks are reentrant, so the nested terminate(true)
                    // hits the guard and does not dispatch the handler.
                    _isCanceled = true;

                    if (_animatorSet.isRunning()) {
                        _animatorSet.end();
                    }

                    if (_fadeInView != null && _needsSoftwareRendering) {
                        // If we were in the middle of animating, restore the hardware type.
                        _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }

                    if (_fadeOutView != null && _needsSoftwareRendering) {
                        // If we were in the middle of animating, restore the hardware type.
                        _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                }

                // This runs on both the finished and the cancelled path, so the fade-out state
                // ends up blocked either way.
                if (_fadeOutView != null) {
                    // Now that the fade-out animation has finished, we should remove the fade out
                    // state from the MSO outright.
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
                }

                // Only notify the article image transition machinery that the crossfade animation
                // has completed if we haven't canceled.
                if (isFinished && _handler != null) {
                    // The argument is null when the crossfade had only a fade-out view.
                    _handler.onDispatch(_fadeInView);
                }
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        terminate(true);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
