/*
 * Lays out up to five PeekabooView slots side by side in one horizontal strip, ordered far left,
 * near left, in view, near right and far right. onMeasure sizes the strip to the full offered
 * width and a fifth of the offered height, then measures each slot that is set to a fifth of that
 * width less 2 pixels. onLayout places each slot in its own fifth with a 1-pixel margin on each
 * side. setMaxSize passes one snapshot size to all five slots.
 */
package com.elretor.destinations.placeholder.peekaboo;

import android.view.View;
import android.view.ViewGroup;

import com.elretor.destinations.articlemodel.Dimension;

/**
 * Each slot field may be null; measure and layout skip null slots, but setMaxSize does not check
 * for null.
 */
public class PeekabooController extends ViewGroup {
    private PeekabooView _nearRight;
    private PeekabooView _nearLeft;
    private PeekabooView _farLeft;
    private PeekabooView _farRight;
    private PeekabooView _inView;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Take the full width and a fifth of the height; each of the five children gets a fifth of the width.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int calculatedWidth = width;
        int calculatedHeight = height / 5;
        setMeasuredDimension(calculatedWidth, calculatedHeight);

        // Subtracting 2 matches the 1-pixel inset on each side in onLayout: a width of 1000 gives
        // each child 198 pixels.
        int childCalculatedSpecWidth = View.MeasureSpec.makeMeasureSpec((calculatedWidth / 5) - 2, View.MeasureSpec.EXACTLY);
        int childCalculatedSpecHeight = View.MeasureSpec.makeMeasureSpec(calculatedHeight, View.MeasureSpec.EXACTLY);

        if (_inView != null) {
            _inView.measure(childCalculatedSpecWidth, childCalculatedSpecHeight);
        }
        if (_nearLeft != null) {
            _nearLeft.measure(childCalculatedSpecWidth, childCalculatedSpecHeight);
        }
        if (_nearRight != null) {
            _nearRight.measure(childCalculatedSpecWidth, childCalculatedSpecHeight);
        }

        if (_farLeft != null) {
            _farLeft.measure(childCalculatedSpecWidth, childCalculatedSpecHeight);
        }
        if (_farRight != null) {
            _farRight.measure(childCalculatedSpecWidth, childCalculatedSpecHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //Center rectangle by default
        if (_inView != null) {
            // Multiplying before dividing keeps each edge close to its exact fifth: with width
            // 1000 this slot spans 401 to 599, the 198 pixels that onMeasure gave it.
            _inView.layout((1 + getMeasuredWidth()*(1+1) / 5),0,(-1 + getMeasuredWidth()*(2+1) / 5),getMeasuredHeight());
        }

        if (_nearRight != null) {
            _nearRight.layout((1 + getMeasuredWidth()*(2+1) / 5),0,(-1 + getMeasuredWidth()*(3+1) / 5),getMeasuredHeight());
        }

        if (_nearLeft != null) {
            _nearLeft.layout((1 + getMeasuredWidth()*(0+1) / 5),0,(-1 + getMeasuredWidth()*(1+1) / 5),getMeasuredHeight());
        }

        if (_farLeft != null) {
            // The outer slots use the strip edges, 1 and width minus 1, rather than computed
            // fifths.
            _farLeft.layout(1,0,(-1 + getMeasuredWidth()*(0+1) / 5),getMeasuredHeight());
        }

        if (_farRight != null) {
            _farRight.layout((1 + getMeasuredWidth()*(3+1) / 5),0,getMeasuredWidth()-1,getMeasuredHeight());
        }
    }

    /**
     * Requires all five slots to be set, or this throws a NullPointerException.
     */
    public void setMaxSize(Dimension maxDimension) {
        _inView.setMaxSize(maxDimension);
        _nearRight.setMaxSize(maxDimension);
        _nearLeft.setMaxSize(maxDimension);
        _farRight.setMaxSize(maxDimension);
        _farLeft.setMaxSize(maxDimension);
    }


    protected PeekabooController() {
        super(null);
    }

}
