package com.elretor.destinations.collectionview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;

public abstract class DpsRecyclerView extends RecyclerView implements HasOnGestureListener {
	private boolean _customGesturesEnabled = true;

	public DpsRecyclerView(Context context, AttributeSet attributes) {
		super(context, attributes);
		setClickable(true);
	}

	/**
	 * Check whether or not the view can scroll vertically.
	 *
	 * @return true if you can scroll;
	 */
	protected boolean canScrollVertically() {
		// Equal range and extent means all content fits, so there is nothing to scroll.
		return computeVerticalScrollRange() != computeVerticalScrollExtent();
	}

	/**
	 * Called when a vertical scroll gesture ends; subclasses may track the scroll.
	 */
	protected void trackScroll() {
	}

	public void setCustomGesturesEnabled(boolean value) {
		_customGesturesEnabled = value;
	}

	/*
	 * Prevent OS scroll gestures from interfering with DPS' custom
	 * gesture manager while custom gestures are enabled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While custom gestures are on, raw touches are reported unhandled and scrolling comes
		// only through _gestureListener.
		return _customGesturesEnabled ? false : super.onTouchEvent(event);
	}

	private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		private boolean inScrollVerticalState = false;
		private boolean inScrollHorizontalState = false;
		private int verticalHandoffDistance = 0;
		private boolean hasHandedOffScroll = false;
		private boolean handoffUp = false;

		@Override
		public boolean onDown(MotionEvent e) {
			inScrollVerticalState = false;
			inScrollHorizontalState = false;
			hasHandedOffScroll = false;
			verticalHandoffDistance = 0;
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Velocity is negated because a downward finger fling must move the content up; flings
			// during horizontal gestures are ignored.
			return canScrollVertically() && !inScrollHorizontalState ? fling(0, (int) -velocityY) : false;
		}

		@Override
		public boolean onUp(MotionEvent ev) {
			if (inScrollVerticalState) {
				trackScroll();
			}
			return true;
		}

		/*
		 * Decide the scroll direction on the first delta and consume only as much
		 * vertical scroll as the view can take; the rest is handed off.
		 */
		@Override
		public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta) {
			ScrollDescriptor sd = null;

			// Determine scroll type
			if (!inScrollHorizontalState && !inScrollVerticalState) {
				if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
					inScrollHorizontalState = true;
				} else {
					inScrollVerticalState = true;
				}
			}

			// After a handoff this returns null until allowScroll takes the gesture back.
			if (!hasHandedOffScroll) {
				sd = new OnGestureListener.ScrollDescriptor();
				if (!hasHandedOffScroll) {
					if (inScrollHorizontalState) {
						// Leave the horizontal part to the next recipient
						sd.delta.y = scrollDelta.y;
					} else {
						int currentPosition = computeVerticalScrollOffset();
						int maxPosition = computeVerticalScrollRange();

						// Set the amount to scroll
						sd.delta.x = scrollDelta.x;
						if (scrollDelta.y > 0) {
							// Clamps to the space left; e.g. offset 900, range 1000 and delta.y
							// 300 consume 100 and hand off the remaining 200.
							sd.delta.y = Math.min(scrollDelta.y, maxPosition - currentPosition);
						} else {
							// e.g. offset 50 and delta.y -80 consume only -50.
							sd.delta.y = Math.max(scrollDelta.y, currentPosition * -1);
						}
					}

					if (sd.delta.y != scrollDelta.y) {
						hasHandedOffScroll = true;
						if (scrollDelta.y > 0) {
							handoffUp = false;
						} else {
							handoffUp = true;
						}
					}

					sd.consumed = sd.delta;
				}

				// Returns null when nothing is consumed, so the gesture can go to another
				// recipient.
				if (sd.consumed.equals(0, 0)) {
					sd = null;
				}
			}
			return sd;
		}

		@Override
		public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
			OnGestureListener.Vector2D d;
			if (hasHandedOffScroll) {
				// Sums vertical movement since the handoff; reversing past the handoff point takes
				// the gesture back.
				verticalHandoffDistance += scrollDelta.y;
				if ((handoffUp && verticalHandoffDistance > 0)
						|| (!handoffUp && verticalHandoffDistance < 0)) {
					hasHandedOffScroll = false;
					// Passes only the part that returns to the handoff point; e.g. total 20, then
					// a -50 delta gives -30, so -20 is returned.
					d = new OnGestureListener.Vector2D(scrollDelta.x, scrollDelta.y - verticalHandoffDistance);
					verticalHandoffDistance = 0;
					return d;
				}
			}

			d = scrollDelta;
			return d;
		}

		@Override
		public OnGestureListener.Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
			if (inScrollVerticalState) {
				// Only vertical gestures move the list, yet the full delta is always reported as
				// scrolled.
				scrollBy(0, delta.y);
			}

			return delta;
		}
	};

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}
}
