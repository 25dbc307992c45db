package com.elretor.destinations.collectionview.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;

/**
 * This class fakes out touch events in order to delegate to SwipeRefreshLayout's onInterceptTouchEvent and onTouchEvent.
 * This means SwipeRefreshLayout no longer needs to track/handle touch events while DPS handles scroll detection.
 * It also adds an interface that notifies listeners when the refresh UI is shown or hidden.
 */
public class DpsSwipeRefreshView extends SwipeRefreshLayout implements HasOnGestureListener {

	public interface OnDpsRefreshListener extends OnRefreshListener {
		public void refreshUiShown();
		public void refreshUiHidden();
	}

	private boolean _scrollEnabled = true;
	private OnDpsRefreshListener _listener;

	public DpsSwipeRefreshView(Context context, AttributeSet attributes) {
		super(context, attributes);
		setClickable(true);
	}

	@Override
	public boolean canChildScrollUp() {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Disable normal OS touch intercepting
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Disable normal OS touch events
		return false;
	}

	private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		private boolean inScrollVerticalState = false;
		private boolean inScrollHorizontalState = false;
		private long _downTime = 0L;
		private Vector2D _latestPosition = new Vector2D(0, 0);
		private boolean _isIntercepted = false;
		private Vector2D _suggestedDelta = null;
		// True means no synthetic gesture is open in SwipeRefreshLayout.
		private boolean _upSent = true;

		@Override
		public boolean onDown(MotionEvent e) {
			inScrollVerticalState = false;
			inScrollHorizontalState = false;
			_upSent = false;
			// Synthetic events reuse the real down time so SwipeRefreshLayout sees one continuous
			// gesture.
			_downTime = e.getDownTime();

			// Send down event
			processMotionEvent(MotionEvent.obtain(
					_downTime,
					SystemClock.uptimeMillis(),
					MotionEvent.ACTION_DOWN,
					e.getX(),
					e.getY(),
					0));
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// By default, clicking on the refresh view should perform nothing
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Flings never trigger a refresh.
			return false;
		}

		@Override
		public boolean onUp(MotionEvent ev) {
			if (!_upSent) {
				_upSent = true;

				// Send up event
				processMotionEvent(MotionEvent.obtain(
						_downTime,
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP,
						ev.getX(),
						ev.getY(),
						0));
			}

			// Check if we should hide the refresh ui
			if (!isRefreshing()) {
				// Requires an OnDpsRefreshListener to have been set, as does the call in doScroll.
				_listener.refreshUiHidden();
			}

			// Reset state
			_downTime = 0L;
			// Scroll direction flags are reset in onDown, not here.
			_latestPosition.set(0, 0);
			_isIntercepted = false;

			return true;
		}

		/*
		 * Leave horizontal scrolls to others; only vertical scrolls get a descriptor.
		 */
		@Override
		public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta) {
			ScrollDescriptor sd = null;

			if (_scrollEnabled) {
				// Determine scroll type
				if (!inScrollHorizontalState && !inScrollVerticalState) {
					if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
						inScrollHorizontalState = true;
					} else {
						inScrollVerticalState = true;
					}
				}

				// Only deal with vertical scrolling
				if (!inScrollHorizontalState) {
					sd = new OnGestureListener.ScrollDescriptor();
					sd.delta.x = scrollDelta.x;
					sd.delta.y = scrollDelta.y;
					sd.consumed.x = scrollDelta.x;
					sd.consumed.y = scrollDelta.y;
					// Remembered so doScroll can tell whether another handler changed the delta.
					_suggestedDelta = new Vector2D(sd.delta);
				}
			}

			return sd;
		}

		@Override
		public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
			return scrollDelta;
		}

		@Override
		public OnGestureListener.Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
			// A delta other than the suggested one means the scroll is being intercepted elsewhere
			boolean isBeingIntercepted = false;
			if (!_suggestedDelta.equals(delta)) {
				isBeingIntercepted = true;
			}
			long time = SystemClock.uptimeMillis();
			// Each move steps back by the delta from the last sent point; e.g. last (0,0) and
			// delta (0,-40) give a move at (0,40).
			float x = _latestPosition.x - delta.x;
			float y = _latestPosition.y - delta.y;
			if (isBeingIntercepted) {
				// The scroll was intercepted: send an up event and hide the refresh UI
				processMotionEvent(MotionEvent.obtain(
						_downTime,
						time,
						MotionEvent.ACTION_UP,
						x,
						y,
						0));

				_listener.refreshUiHidden();
				_upSent = true;
				// Cleared so later events go through onInterceptTouchEvent again.
				_isIntercepted = false;
			} else {
				if (_upSent) {
					// After an interrupted gesture, a new DOWN at the last point reopens it,
					// because SwipeRefreshLayout ignores moves without a preceding down.
					_upSent = false;
					// Need to send down event to be able to send move events later
					processMotionEvent(MotionEvent.obtain(
							_downTime,
							time,
							MotionEvent.ACTION_DOWN,
							_latestPosition.x,
							_latestPosition.y,
							0));
				}

				// Send the move event
				processMotionEvent(MotionEvent.obtain(
						_downTime,
						time,
						MotionEvent.ACTION_MOVE,
						x,
						y,
						0));
			}

			// Returns scroll unchanged, not delta.
			return scroll;
		}

		private void processMotionEvent(MotionEvent e) {
			// Rounded to whole pixels; the next synthetic move is built from these.
			_latestPosition.set(Math.round(e.getX()), Math.round(e.getY()));

			if (_isIntercepted) {
				// Once intercepted, all events are sent to the DpsSwipeRefreshView.super.onTouchEvent
				DpsSwipeRefreshView.super.onTouchEvent(e);
			} else {
				// Once SwipeRefreshLayout intercepts, refreshUiShown fires and later events go
				// straight to its onTouchEvent.
				if (DpsSwipeRefreshView.super.onInterceptTouchEvent(e)) {
					_isIntercepted = true;
					_listener.refreshUiShown();
				}
			}
		}
	};

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener listener) {
		super.setOnRefreshListener(listener);

		// Other listener types are passed to SwipeRefreshLayout but not stored, so _listener keeps
		// its previous value.
		if (listener instanceof OnDpsRefreshListener) {
			_listener = (OnDpsRefreshListener) listener;
		}
	}

	public void setScrollEnabled(boolean value) {
		_scrollEnabled = value;
	}
}
