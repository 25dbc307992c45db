/*
 * Forwards gestures from the custom gesture system to this view's ScrollView2D child, if one has
 * been added. addView and removeView track that child; onDown decides for each gesture whether it
 * takes part. The scroll, fling, up and cancel callbacks forward to it only when onDown said yes.
 * Otherwise they report no scroll and no fling, and allowScroll passes the delta through
 * unchanged.
 */
package com.elretor.destinations.collectionview.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.content.ScrollView2D;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class ArticleView extends EntityView implements OnGestureListener {
	/**
	 * Counts ScrollView2D children; the count is what detects a second scroll view, while
	 * _scrollView keeps only the first.
	 */
	private AtomicInteger _scrollViewCounter = new AtomicInteger(0);
	private ScrollView2D _scrollView = null;
	/**
	 * Set by onDown for each new gesture and read by every later callback of that gesture; onUp
	 * clears it.
	 */
	private boolean _scrollViewReceivedOnDown = false;

	public ArticleView(Activity activity) {
		super(activity);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		if (child instanceof ScrollView2D) {
			// Only the child that raises the count to 1 is stored; a second ScrollView2D makes the
			// count 2 and is logged, and the first stays the target.
			if (_scrollViewCounter.incrementAndGet() == 1) {
				_scrollView = (ScrollView2D) child;
			} else {
				DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
			}
		}
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		_scrollView = null;
		// Both are reset so the next ScrollView2D added becomes the target again.
		_scrollViewCounter.set(0);
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);

		if (view instanceof ScrollView2D) {
			_scrollView = null;
			if (_scrollViewCounter.decrementAndGet() != 0) {
				DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
			}
		}
	}

	@Override
	public boolean onUp(MotionEvent ev) {
		boolean result = false;
		if (_scrollViewReceivedOnDown) {
			_scrollViewReceivedOnDown = false;
			if (_scrollView != null) {
				result = _scrollView.onUp(ev);
			}
		}

		return result;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		// no-op
	}

	@Override
	public void onLongPress(MotionEvent event) {
		// no-op
	}

	@Override
	public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta) {
		OnGestureListener.ScrollDescriptor descriptor = null;
		if (_scrollViewReceivedOnDown) {
			if (_scrollView != null) {
				descriptor = _scrollView.canScroll(scrollDelta);
			}
		}

		return descriptor;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		if (_scrollViewReceivedOnDown) {
			if (_scrollView != null) {
				result = _scrollView.onFling(e1,  e2, velocityX, velocityY);
			}
		}

		return result;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		boolean result = true;
		// The flag is set, and the down forwarded, only when a scroll view exists and
		// UiUtils.childViewHitTest returns false for the raw screen coordinates. Both branches
		// return true, so this view always accepts the down.
		if ((_scrollView == null) || UiUtils.childViewHitTest(_scrollView, event.getRawX(), event.getRawY())) {
			_scrollViewReceivedOnDown = false;
		} else {
			_scrollViewReceivedOnDown = true;
			_scrollView.onDown(event);
		}

		return result;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
		// Defaults to the unchanged delta, so this view puts no limit on a gesture it does not
		// forward.
		OnGestureListener.Vector2D validDelta = scrollDelta;
		if (_scrollViewReceivedOnDown) {
			if (_scrollView != null) {
				validDelta = _scrollView.allowScroll(scrollDelta);
			}
		}

		return validDelta;
	}

	@Override
	public OnGestureListener.Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
		OnGestureListener.Vector2D scrollVector = null;
		if (_scrollViewReceivedOnDown) {
			if (_scrollView != null) {
				scrollVector = _scrollView.doScroll(delta, scroll, descriptor);
			}
		}

		return scrollVector;
	}

	@Override
	public void onCancel() {
		if (_scrollViewReceivedOnDown) {
			if (_scrollView != null) {
				_scrollView.onCancel();
			}
		}
	}
}
