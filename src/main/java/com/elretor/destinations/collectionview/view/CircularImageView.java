/*
 * Clips an ImageView's drawing to a circle centered in its padded content area and, when the
 * highlight is on, draws a dimming disc and a ring over the clipped image. The clip path is built
 * in onSizeChanged and reused by every onDraw.
 */
package com.elretor.destinations.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An ImageView whose content is clipped to the largest circle that fits the view. When the
 * highlight is enabled (e.g. a failed download, with a retry button drawn over it) the image is
 * dimmed and circled by a ring.
 */
public class CircularImageView extends ImageView {

    /**
     * Black at half alpha, laid over the image to dim it.
     */
    private static final int HIGHLIGHT_DIM_COLOR = 0x80000000;
    private static final int HIGHLIGHT_RING_COLOR = 0xFFFFFFFF;
    private static final int HIGHLIGHT_RING_WIDTH_DP = 2;

    private final Path _clipPath = new Path();
    private final Paint _dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean _highlightEnabled = false;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _dimPaint.setStyle(Paint.Style.FILL);
        _dimPaint.setColor(HIGHLIGHT_DIM_COLOR);

        _ringPaint.setStyle(Paint.Style.STROKE);
        _ringPaint.setColor(HIGHLIGHT_RING_COLOR);
        _ringPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                HIGHLIGHT_RING_WIDTH_DP, context.getResources().getDisplayMetrics()));
    }

    /**
     * Turns the highlight (dimmed image and ring) on or off.
     */
    public void setHightlightEnabled(boolean enabled) {
        // Redraws only on a real change.
        if (_highlightEnabled != enabled) {
            _highlightEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        _clipPath.reset();
        _clipPath.addCircle(getCenterX(), getCenterY(), getRadius(), Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is saved and restored so it applies only to the image, leaving the canvas as it
        // was for the highlight below.
        int saveCount = canvas.save();
        canvas.clipPath(_clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);

        if (_highlightEnabled) {
            float radius = getRadius();
            canvas.drawCircle(getCenterX(), getCenterY(), radius, _dimPaint);
            // The radius is pulled in by half the stroke width so the whole stroke lies inside the
            // circle; a 2 dp ring at density 2.0 is 4 px, so on a circle of radius 50 it is drawn
            // at radius 48.
            canvas.drawCircle(getCenterX(), getCenterY(), radius - _ringPaint.getStrokeWidth() / 2.0f, _ringPaint);
        }
    }

    private float getCenterX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2.0f;
    }

    private float getCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;
    }

    /**
     * The smaller padded side decides the radius, e.g. a 120 by 80 content area gives a radius of
     * 40.
     */
    private float getRadius() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;
    }
}
