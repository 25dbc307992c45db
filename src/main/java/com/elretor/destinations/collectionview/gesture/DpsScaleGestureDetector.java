package com.elretor.destinations.collectionview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The pinch detector of DpsGestureDetector. Quick scale (double-tap and drag) is turned off, so a
 * double tap always reaches the double-tap listeners instead of starting a scale.
 */
public class DpsScaleGestureDetector extends ScaleGestureDetector {

    public DpsScaleGestureDetector(Context context, ScaleGestureDetector.OnScaleGestureListener listener) {
        super(context, listener);
        setQuickScaleEnabled(false);
    }
}
