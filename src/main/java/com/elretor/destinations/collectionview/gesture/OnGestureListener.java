package com.elretor.destinations.collectionview.gesture;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Mirrors GestureDetector.OnGestureListener, but onScroll is replaced by canScroll, allowScroll
 * and doScroll, and onUp and onCancel are added.
 */
public interface OnGestureListener {
	
	/**
	 * 2D vector class which can be parcelled
	 * 
	 */
	public static class Vector2D extends Point {

		public Vector2D(int x, int y) {
			super(x,y);
		}
		
		/**
		 * Copies the coordinates, so later changes to other do not affect this vector.
		 */
		public Vector2D(Vector2D other) {
			super(other.x, other.y);
		}
		
		/**
		 * Point's own CREATOR yields a Point, so this one is needed to unparcel a Vector2D; it
		 * reads through Point.readFromParcel, keeping Point's field order.
		 */
		public static final Parcelable.Creator<Vector2D> CREATOR
		= new Parcelable.Creator<Vector2D>() {
			
			@Override
			public Vector2D createFromParcel(Parcel in) {
				// Starts at the origin because readFromParcel overwrites both coordinates.
				Vector2D point = new Vector2D(0,0);
				point.readFromParcel(in);
				return point;
			}

			@Override
			public Vector2D[] newArray(int size) {
				// Slots start null until the caller fills them.
				return new Vector2D[size];
			}
			
		};
	}
	
	/**
	 * Describes how far a scroll is able to go
	 * 
	 *
	 */
	public static class ScrollDescriptor {
		/** The requested delta */
		public Vector2D delta = new Vector2D(0, 0);
		/** The delta that was consumed */
		public Vector2D consumed = new Vector2D(0, 0);
	}
	
	/*
	 * Required to be implemented methods
	 */
	
	/**
	 *  Notified that the user has 'touched' the display 
	 * @param e event data
	 * @return <code>true</code> if the event was consumed.
	 */
	boolean onDown(MotionEvent e);
	
	void onShowPress(MotionEvent e);
	
	boolean onSingleTapUp(MotionEvent e);
	
	void onLongPress(MotionEvent e);
	
	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	
	/**
	 * Reports the status of whether the view might be able to pan in the specified direction
	 * or not.  Don't actually perform the pan, but return if it will be stopped and by how much.
	 * 
	 * @param distance that the view has tried to scroll by
	 * @return the allowed scroll result
	 */
	ScrollDescriptor canScroll(Vector2D distance);
	
	/**
	 * Inform the client that we're cancelling any currently running scrolls
	 */
	void onCancel();
	
	boolean onUp(MotionEvent ev);
	
	/**
	 * Allow the client to override the amount that this pan event is allowed
	 * to pan the client view.
	 * 
	 * @param distance the requested pan distance
	 * @return the allowed pan distance
	 */
	public Vector2D allowScroll(Vector2D distance);

	/**
	 * Give the client the info that the view is panning.
	 * 
	 * @param rawDelta this is the distance that the view is panning by.
	 * @param scrollExtent the current scrollExtent before the pan occurs
	 * @param status the scroll descriptor for this pan
	 * @return the new delta value.
	 */
	public Vector2D doScroll(Vector2D rawDelta, Vector2D scrollExtent, ScrollDescriptor status);
		
	/**
	 * Default implementation that handles no gestures
	 */
	static class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {
		
		/**
		 * The double-tap callbacks also return false, leaving those events unconsumed.
		 */
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
		/**
		 * Every boolean callback returns false, so subclasses override only the gestures they
		 * actually handle.
		 */
		@Override
		public boolean onDown(MotionEvent e) { return false; }
		@Override
		public void onShowPress(MotionEvent e) { }
		@Override
		public boolean onSingleTapUp(MotionEvent e) { return false; }
		@Override
		public void onLongPress(MotionEvent e) { }
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
		@Override
		public boolean onUp(MotionEvent ev) { return false; }
		/**
		 * Default implementation returns no descriptor.
		 */
		@Override
		public ScrollDescriptor canScroll(Vector2D distance) { return null; }
		
		/**
		 * Default implementation returns the requested value.
		 */
		@Override
		public Vector2D allowScroll(Vector2D request) { return request; }
		
		/**
		 * Default implementation returns no delta.
		 */
		@Override
		public Vector2D doScroll(Vector2D rawDelta, Vector2D scrollExtent, ScrollDescriptor status) { return null; }
		
		/**
		 * Empty default method.
		 */
		@Override
		public void onCancel() { }
	}
}
