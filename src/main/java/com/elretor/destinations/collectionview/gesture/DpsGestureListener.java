package com.elretor.destinations.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Routes the callbacks of DpsGestureDetector (and of its DpsScaleGestureDetector) to the views
 * under the finger.
 *
 * <p>On each down the view tree below the root is walked at the event's screen coordinates
 * (getRawX/getRawY). At each level the visible children that contain the point are tried from the
 * topmost down; the first whose subtree holds a gesture view is followed, so a gesture view that
 * covers others (a paywall, a splash screen, an overlay) keeps the gesture from the views under it.
 * A gesture view is one that is a {@link HasOnGestureListener} or an {@link OnGestureListener}, a
 * {@link HasOnDoubleTapListener} or a {@link GestureDetector.OnDoubleTapListener}, a
 * {@link HasOnScaleGestureListener} or a {@link ScaleGestureDetector.OnScaleGestureListener}.</p>
 *
 * <p>The targets are then offered onDown, innermost first. Only a view whose gesture listener
 * returns true from onDown (or that has no gesture listener) receives the rest of the gesture,
 * including its double-tap and scale callbacks. The external listener (set by the activity) gets
 * onDown before the targets and every later callback after them, whatever its onDown returned.</p>
 *
 * <ul>
 * <li>onScroll: the distance is rounded to whole pixels (the fraction is carried to the next
 * event). Each target in turn, innermost first, gets allowScroll with what is left, then canScroll
 * with the allowed amount; a non-null descriptor is applied with doScroll(consumed, extent,
 * descriptor) and its consumed part is taken off what is left. The extent passed is the distance
 * of the gesture before this event. Once nothing is left the remaining targets are not asked.</li>
 * <li>onSingleTapUp, onFling: innermost first until one returns true.</li>
 * <li>onUp, onShowPress, onLongPress: every target.</li>
 * <li>onSingleTapConfirmed, onDoubleTap, onDoubleTapEvent: the double-tap targets innermost first
 * until one returns true, then the external listener when it is a double-tap listener.</li>
 * <li>Scale: the first scale target whose onScaleBegin returns true gets onScale and onScaleEnd.</li>
 * <li>A target that got onDown but no onUp (the gesture was cancelled) gets onCancel when the next
 * gesture starts or on reset.</li>
 * </ul>
 *
 * <p>The targets are kept after onUp, because onSingleTapConfirmed and onDoubleTap arrive after
 * it; the next onDown replaces them.</p>
 */
@Singleton
public class DpsGestureListener implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    private View _root = null;
    private OnGestureListener _externalListener = null;

    /** Gesture listeners of the current gesture, innermost first. */
    private final List<OnGestureListener> _gestureTargets = new ArrayList<>();
    /** Double-tap listeners of the current gesture, innermost first. */
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapTargets = new ArrayList<>();
    /** Scale listeners of the current gesture, innermost first. */
    private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleTargets = new ArrayList<>();
    private ScaleGestureDetector.OnScaleGestureListener _activeScaleTarget = null;

    /** True from onDown until onUp. */
    private boolean _gestureInProgress = false;
    private float _scrollResidualX = 0.0f;
    private float _scrollResidualY = 0.0f;
    private final OnGestureListener.Vector2D _scrollExtent = new OnGestureListener.Vector2D(0, 0);

    @Inject
    public DpsGestureListener() {
    }

    /**
     * Sets the view whose tree is searched for gesture targets (the activity's decor view).
     */
    public void setRoot(View root) {
        _root = root;
    }

    /**
     * Sets the listener that is told about every gesture besides the views under the finger.
     */
    public void setExternalOnGestureListener(OnGestureListener listener) {
        _externalListener = listener;
    }

    /**
     * Cancels a gesture still in progress and forgets the current targets. The root and the
     * external listener are kept.
     */
    public void reset() {
        cancelGestureInProgress();
        clearTargets();
    }

    // region GestureDetector.OnGestureListener

    @Override
    public boolean onDown(MotionEvent e) {
        cancelGestureInProgress();
        clearTargets();
        _gestureInProgress = true;

        boolean handled = false;
        if (_externalListener != null) {
            handled = _externalListener.onDown(e);
        }

        if (_root != null) {
            List<View> path = new ArrayList<>();
            collectGestureViews(_root, e.getRawX(), e.getRawY(), path);

            // The path runs from the root inward; offer onDown innermost first.
            for (int i = path.size() - 1; i >= 0; i--) {
                View view = path.get(i);
                OnGestureListener gestureListener = getGestureListener(view);
                boolean claimed = true;
                if (gestureListener != null) {
                    claimed = gestureListener.onDown(e);
                    if (claimed) {
                        _gestureTargets.add(gestureListener);
                        handled = true;
                    }
                }

                if (claimed) {
                    GestureDetector.OnDoubleTapListener doubleTapListener = getDoubleTapListener(view);
                    if (doubleTapListener != null) {
                        _doubleTapTargets.add(doubleTapListener);
                    }
                    ScaleGestureDetector.OnScaleGestureListener scaleListener = getScaleListener(view);
                    if (scaleListener != null) {
                        _scaleTargets.add(scaleListener);
                    }
                }
            }
        }

        DpsLog.v(DpsLogCategory.GESTURE, "onDown: %d gesture, %d double-tap, %d scale targets",
                _gestureTargets.size(), _doubleTapTargets.size(), _scaleTargets.size());
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener target : getTargetsWithExternal()) {
            target.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (OnGestureListener target : getTargetsWithExternal()) {
            if (target.onSingleTapUp(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float totalX = distanceX + _scrollResidualX;
        float totalY = distanceY + _scrollResidualY;
        int dx = Math.round(totalX);
        int dy = Math.round(totalY);
        _scrollResidualX = totalX - dx;
        _scrollResidualY = totalY - dy;
        if (dx == 0 && dy == 0) {
            return false;
        }

        OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(dx, dy);
        OnGestureListener.Vector2D extent = new OnGestureListener.Vector2D(_scrollExtent);
        boolean consumed = false;

        for (OnGestureListener target : getTargetsWithExternal()) {
            OnGestureListener.Vector2D allowed = target.allowScroll(new OnGestureListener.Vector2D(remaining));
            if (allowed == null) {
                allowed = new OnGestureListener.Vector2D(remaining);
            }

            OnGestureListener.ScrollDescriptor descriptor = target.canScroll(allowed);
            if (descriptor != null) {
                OnGestureListener.Vector2D used = new OnGestureListener.Vector2D(descriptor.consumed);
                target.doScroll(descriptor.consumed, extent, descriptor);
                remaining.offset(-used.x, -used.y);
                if (used.x != 0 || used.y != 0) {
                    consumed = true;
                }
            }

            if (remaining.x == 0 && remaining.y == 0) {
                break;
            }
        }

        _scrollExtent.offset(dx, dy);
        return consumed;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener target : getTargetsWithExternal()) {
            target.onLongPress(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        for (OnGestureListener target : getTargetsWithExternal()) {
            if (target.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    // endregion

    /**
     * Called by DpsGestureDetector for ACTION_UP. Every target of the gesture is told, whatever
     * the others return.
     */
    public boolean onUp(MotionEvent ev) {
        if (!_gestureInProgress) {
            return false;
        }
        _gestureInProgress = false;

        boolean handled = false;
        for (OnGestureListener target : getTargetsWithExternal()) {
            handled |= target.onUp(ev);
        }
        return handled;
    }

    // region GestureDetector.OnDoubleTapListener

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener target : getDoubleTapTargetsWithExternal()) {
            if (target.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener target : getDoubleTapTargetsWithExternal()) {
            if (target.onDoubleTap(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener target : getDoubleTapTargetsWithExternal()) {
            if (target.onDoubleTapEvent(e)) {
                return true;
            }
        }
        return false;
    }

    // endregion

    // region ScaleGestureDetector.OnScaleGestureListener

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        _activeScaleTarget = null;
        for (ScaleGestureDetector.OnScaleGestureListener target : new ArrayList<>(_scaleTargets)) {
            if (target.onScaleBegin(detector)) {
                _activeScaleTarget = target;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _activeScaleTarget != null && _activeScaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_activeScaleTarget != null) {
            _activeScaleTarget.onScaleEnd(detector);
            _activeScaleTarget = null;
        }
    }

    // endregion

    /**
     * Adds to path, from the outside in, the gesture views along the way to the point.
     *
     * @return whether view or a view below it is a gesture view
     */
    private boolean collectGestureViews(View view, float rawX, float rawY, List<View> path) {
        boolean found = false;
        if (isGestureView(view)) {
            path.add(view);
            found = true;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child != null && UiUtils.childViewVisibilityTest(child)
                        && UiUtils.childViewHitTest(child, rawX, rawY)
                        && collectGestureViews(child, rawX, rawY, path)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    private static boolean isGestureView(View view) {
        return view instanceof HasOnGestureListener || view instanceof OnGestureListener
                || view instanceof HasOnDoubleTapListener || view instanceof GestureDetector.OnDoubleTapListener
                || view instanceof HasOnScaleGestureListener || view instanceof ScaleGestureDetector.OnScaleGestureListener;
    }

    private static OnGestureListener getGestureListener(View view) {
        if (view instanceof HasOnGestureListener) {
            return ((HasOnGestureListener) view).getOnGestureListener();
        } else if (view instanceof OnGestureListener) {
            return (OnGestureListener) view;
        }
        return null;
    }

    private static GestureDetector.OnDoubleTapListener getDoubleTapListener(View view) {
        if (view instanceof HasOnDoubleTapListener) {
            return ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
        } else if (view instanceof GestureDetector.OnDoubleTapListener) {
            return (GestureDetector.OnDoubleTapListener) view;
        }
        return null;
    }

    private static ScaleGestureDetector.OnScaleGestureListener getScaleListener(View view) {
        if (view instanceof HasOnScaleGestureListener) {
            return ((HasOnScaleGestureListener) view).getOnScaleGestureListener();
        } else if (view instanceof ScaleGestureDetector.OnScaleGestureListener) {
            return (ScaleGestureDetector.OnScaleGestureListener) view;
        }
        return null;
    }

    /**
     * A copy, so a callback that starts a new gesture or resets this listener does not disturb
     * the iteration.
     */
    private List<OnGestureListener> getTargetsWithExternal() {
        List<OnGestureListener> targets = new ArrayList<>(_gestureTargets);
        if (_externalListener != null) {
            targets.add(_externalListener);
        }
        return targets;
    }

    private List<GestureDetector.OnDoubleTapListener> getDoubleTapTargetsWithExternal() {
        List<GestureDetector.OnDoubleTapListener> targets = new ArrayList<>(_doubleTapTargets);
        if (_externalListener instanceof GestureDetector.OnDoubleTapListener) {
            targets.add((GestureDetector.OnDoubleTapListener) _externalListener);
        }
        return targets;
    }

    private void cancelGestureInProgress() {
        if (_gestureInProgress) {
            _gestureInProgress = false;
            for (OnGestureListener target : getTargetsWithExternal()) {
                target.onCancel();
            }
        }
    }

    private void clearTargets() {
        _gestureTargets.clear();
        _doubleTapTargets.clear();
        _scaleTargets.clear();
        _activeScaleTarget = null;
        _scrollResidualX = 0.0f;
        _scrollResidualY = 0.0f;
        _scrollExtent.set(0, 0);
    }
}
