package com.elretor.destinations.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gesture detector that passes each touch event first to a pinch-scale detector and otherwise to
 * the base GestureDetector. It tracks two flags across a touch series: whether DPS is handling the
 * pointer, and whether a pinch is active. Both callbacks go to one DpsGestureListener. Being a
 * singleton, all callers share its flags and its weak set of views moved by the current gesture.
 */
@Singleton
public class DpsGestureDetector extends GestureDetector {
    private DpsGestureListener _gestureListener;

    /** True if DPS is going to handle current touch event series. */
    private boolean _dpsHandlingPointer = false;
    /**
     * Set during a two-finger scale and cleared on the next ACTION_DOWN, or 100 ms after
     * ACTION_UP.
     */
    private boolean _isScaling = false;
    private DpsScaleGestureDetector _scaleGestureDetector;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    /** Views whose positions are affected by the current gesture. */
    private final Set<View> _viewsInMotion = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };

    @Inject
    public DpsGestureDetector(Context context, DpsGestureListener gestureListener) {
        super(context, gestureListener);
        if (gestureListener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }
        // Long-press is turned off here, so the listener never receives onLongPress from this
        // detector.
        setIsLongpressEnabled(false);
        _gestureListener = gestureListener;
        // The scale detector reports to the same listener, so scale and other gesture callbacks
        // arrive in one place.
        _scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Allow passing identical event to both.
        boolean handled = false;
        // The scale detector sees every event, including the ones the base detector later gets, so
        // its in-progress state stays current.
        _scaleGestureDetector.onTouchEvent(ev);
        // Only a scale with exactly two pointers takes over; its events are then not passed to the
        // base detector, which keeps fling and scroll from firing during a pinch.
        if (_scaleGestureDetector.isInProgress() && ev.getPointerCount() == 2) {
            _isScaling = true;
            handled = true;
        } else {
            handled = handled | super.onTouchEvent(ev);
        }
        int maskedAction = ev.getActionMasked();

        if (maskedAction == MotionEvent.ACTION_DOWN) {
            // A new series clears any scale flag left over and cancels a reset still pending from
            // the previous ACTION_UP.
            _dpsHandlingPointer = true;
            _isScaling = false;
            _mainHandler.removeCallbacks(_resetIsScaling);

        } else if (maskedAction == MotionEvent.ACTION_UP) {
            // After the up callback, _isScaling stays true for 100 ms, so callers checking
            // isScaling right after a pinch still see it. A finger down within that window resets
            // it at once.
            handled |= _gestureListener.onUp(ev);
            _dpsHandlingPointer = false;
            /** Delay resetting _isScaling. */
            _mainHandler.postDelayed(_resetIsScaling, 100);

        } else if (maskedAction == MotionEvent.ACTION_CANCEL) {
            // A cancelled series clears the handling flag but leaves _isScaling and any pending
            // reset as they are.
            _dpsHandlingPointer = false;
        }

        return handled;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
        _dpsHandlingPointer = dpsHandlingPointer;
    }

    public boolean isScaling() {
        return _isScaling;
    }

    /**
     * Adds a view whose position is changing due to the current gesture.
     */
    public void addViewInMotion(View view) {
        synchronized (_viewsInMotion) {
            _viewsInMotion.add(view);
        }
    }

    /**
     * Removes a view whose position was changing due to the current gesture.
     */
    public void removeViewInMotion(View view) {
        synchronized (_viewsInMotion) {
            _viewsInMotion.remove(view);
        }
    }

    /**
     * Also resets the shared listener, so any gesture state kept there is dropped along with the
     * views in motion.
     */
    public void reset() {
        _viewsInMotion.clear();
        _gestureListener.reset();
    }
}
