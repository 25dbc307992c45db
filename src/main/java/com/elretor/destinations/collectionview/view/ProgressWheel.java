package com.elretor.destinations.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A circular progress indicator: a rim circle with a bar arc drawn over it. It spins
 * indeterminately until the first progress value arrives, and from then on draws the determinate
 * arc, moving it toward the latest value at a fixed speed.
 */
public class ProgressWheel extends View {

    /**
     * Notified from onDraw while determinate progress is drawn.
     */
    public interface ProgressCallback {
        /**
         * Called once, on the first frame that draws determinate progress.
         */
        void onStartedDrawingDeterminateProgress();

        /**
         * Called for each frame in which the drawn progress changed, with the value drawn (0..1).
         */
        void onProgressUpdate(float progress);
    }

    /** Degrees per second, for both the indeterminate spin and the determinate catch-up. */
    private static final float SPIN_SPEED = 270.0f;
    /** Sweep of the spinning arc while indeterminate. */
    private static final float INDETERMINATE_SWEEP = 90.0f;
    private static final int DEFAULT_BAR_WIDTH_DP = 4;
    private static final int DEFAULT_RIM_WIDTH_DP = 4;

    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _circleBounds = new RectF();

    private boolean _isDeterminate = false;
    private boolean _hasDrawnDeterminate = false;
    /** The progress the arc moves toward, 0..1. */
    private float _targetProgress = 0.0f;
    /** The progress drawn on the last frame, 0..1. */
    private float _drawnProgress = 0.0f;
    /** Start angle of the indeterminate arc. */
    private float _spinAngle = 0.0f;
    private long _lastFrameTime = 0L;

    private ProgressCallback _callback = null;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BAR_WIDTH_DP,
                context.getResources().getDisplayMetrics());
        float rimWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_RIM_WIDTH_DP,
                context.getResources().getDisplayMetrics());

        _barPaint.setStyle(Paint.Style.STROKE);
        _barPaint.setStrokeCap(Paint.Cap.ROUND);
        _barPaint.setStrokeWidth(barWidth);
        _barPaint.setColor(0xAA000000);

        _rimPaint.setStyle(Paint.Style.STROKE);
        _rimPaint.setStrokeWidth(rimWidth);
        _rimPaint.setColor(0x22000000);
    }

    public void setBarColor(int color) {
        _barPaint.setColor(color);
        postInvalidate();
    }

    public void setRimColor(int color) {
        _rimPaint.setColor(color);
        postInvalidate();
    }

    public void setCallback(ProgressCallback callback) {
        _callback = callback;
    }

    /**
     * @return true once a progress value has been set; the wheel no longer spins from then on.
     */
    public boolean isDeterminate() {
        return _isDeterminate;
    }

    /**
     * Moves the arc toward the given fraction (0..1); the change is animated.
     */
    public void setProgress(float progress) {
        _targetProgress = clamp(progress);
        if (!_isDeterminate) {
            // Start the catch-up from the empty arc.
            _isDeterminate = true;
            _drawnProgress = 0.0f;
        }
        postInvalidate();
    }

    /**
     * Shows the given fraction (0..1) at once, without animation.
     */
    public void setImmediateProgress(float progress) {
        _isDeterminate = true;
        _targetProgress = clamp(progress);
        _drawnProgress = _targetProgress;
        _lastFrameTime = 0L;
        if (_callback != null && _hasDrawnDeterminate) {
            _callback.onProgressUpdate(_drawnProgress);
        }
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds(w, h);
    }

    private void updateBounds(int width, int height) {
        float inset = Math.max(_barPaint.getStrokeWidth(), _rimPaint.getStrokeWidth()) / 2.0f;
        float contentWidth = width - getPaddingLeft() - getPaddingRight();
        float contentHeight = height - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(contentWidth, contentHeight);
        float left = getPaddingLeft() + (contentWidth - diameter) / 2.0f;
        float top = getPaddingTop() + (contentHeight - diameter) / 2.0f;
        _circleBounds.set(left + inset, top + inset, left + diameter - inset, top + diameter - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long now = SystemClock.uptimeMillis();
        float elapsedSeconds = _lastFrameTime == 0L ? 0.0f : (now - _lastFrameTime) / 1000.0f;
        _lastFrameTime = now;

        canvas.drawArc(_circleBounds, 360, 360, false, _rimPaint);

        if (_isDeterminate) {
            boolean firstDeterminateFrame = !_hasDrawnDeterminate;
            _hasDrawnDeterminate = true;
            if (firstDeterminateFrame && _callback != null) {
                _callback.onStartedDrawingDeterminateProgress();
            }

            float previous = _drawnProgress;
            if (_drawnProgress != _targetProgress) {
                float step = elapsedSeconds * SPIN_SPEED / 360.0f;
                if (_drawnProgress < _targetProgress) {
                    _drawnProgress = Math.min(_targetProgress, _drawnProgress + step);
                } else {
                    _drawnProgress = Math.max(_targetProgress, _drawnProgress - step);
                }
            }

            canvas.drawArc(_circleBounds, -90, _drawnProgress * 360.0f, false, _barPaint);

            if (_callback != null && (firstDeterminateFrame || previous != _drawnProgress)) {
                _callback.onProgressUpdate(_drawnProgress);
            }

            if (_drawnProgress != _targetProgress) {
                postInvalidateOnAnimation();
            } else {
                // The next animation starts its timing afresh.
                _lastFrameTime = 0L;
            }
        } else {
            _spinAngle = (_spinAngle + elapsedSeconds * SPIN_SPEED) % 360.0f;
            canvas.drawArc(_circleBounds, _spinAngle - 90, INDETERMINATE_SWEEP, false, _barPaint);
            if (getVisibility() == VISIBLE) {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The spin stops posting frames while hidden; restart it when shown again.
        if (visibility == VISIBLE) {
            _lastFrameTime = 0L;
            postInvalidate();
        }
    }

    private static float clamp(float progress) {
        return Math.max(0.0f, Math.min(1.0f, progress));
    }
}
