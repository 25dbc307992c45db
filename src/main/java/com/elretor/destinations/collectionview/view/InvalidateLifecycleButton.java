/*
 * An image button whose every click first tells the MemoryManager that the lifecycle windows are
 * invalidated and then runs listeners added through addOnClickListener. Taps reach it on one of
 * two paths. While custom gestures are enabled, which is the default, the view declines raw
 * touches and relies on whoever holds its gesture listener to deliver single taps, which call
 * performClick. When disabled, ImageView's normal touch handling produces the clicks. Injection
 * happens in the constructor, before the click listener can run.
 */
package com.elretor.destinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.content.MemoryManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener {

    @Inject
    MemoryManager _memoryManager;

    private boolean _customGesturesEnabled = true;
    /**
     * Extra listeners run after the memory manager call, in the order added; one added twice is
     * called twice.
     */
    private final List<OnClickListener> _clickListeners = new ArrayList<OnClickListener>();
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // performClick runs the listener set in the constructor, so a gesture tap follows the
            // same path as an ordinary click.
            return performClick();
        }
    };

    public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // This is the view's only OnClickListener; calling setOnClickListener from outside would
        // replace it and drop both the invalidation and the added listeners, so callers use
        // addOnClickListener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _memoryManager.onLifecycleWindowsInvalidated();
                for(OnClickListener listener : _clickListeners) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void addOnClickListener(OnClickListener listener) {
        _clickListeners.add(listener);
    }

    public void setCustomGesturesEnabled(boolean enabled) {
        _customGesturesEnabled = enabled;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed, so ImageView never sees it and cannot turn
        // it into a click while custom gestures are on.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }
}
