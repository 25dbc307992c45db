package com.elretor.destinations.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.elretor.destinations.collectionview.gesture.VisibilityOverrider;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>A calculated value utility class containing utility method to perform various calculations 
 * for UI components, and a list of constants that denote different dimensions.
 * </p>
 */
public final class UiUtils {
	/**
	 * Defines the measurement units recognized in dimensional strings.
	 */
	public static enum DimensionUnit {
		/**
		 * Parsing ignores case and returns null for unknown units. DIP and DP are separate
		 * constants converted the same way.
		 */
		PX, DIP, DP, SP, PT, IN, MM, PERC;
		@SuppressLint("DefaultLocale")
		public static DimensionUnit parse(String unit) {
			// A null unit throws NullPointerException.
			unit = unit.toLowerCase();
			if (unit.equals("px")) {
				return PX;
			} else if (unit.equals("dip")) {
				return DIP;
			} else if (unit.equals("dp")) {
				return DP;
			} else if (unit.equals("sp")) {
				return SP;
			} else if (unit.equals("pt")) {
				return PT;
			} else if (unit.equals("in")) {
				return IN;
			} else if (unit.equals("mm")) {
				return MM;
			} else if (unit.equals("%")) {
				return PERC;
			} else {
				return null;
			}
		}
	}

	/**
	 * <p>Calculates the absolute (Pixel) value of a dimensional string and returns its numeric (integer) representation.</p>
	 * <p>Supported Dimensional Units: {@link UiUtils.DimensionUnit#PX}, {@link UiUtils.DimensionUnit#IN},
	 * {@link UiUtils.DimensionUnit#MM} {@link UiUtils.DimensionUnit#DIP} {@link UiUtils.DimensionUnit#DP},
	 * {@link UiUtils.DimensionUnit#SP}, {@link UiUtils.DimensionUnit#PT}</p>
	 *
	 * @param value The value of the parsable dimensional string.
	 * @param defaultValue The default value to return in case of an unparsable dimensional 
	 * string or no string at all.
	 * @param displayMetrics An object that describes
	 * <p>general information about a display, such as its size, density, and font scaling</p>
	 *
	 * @return the default value if unparsable or no value is provided, otherwise the absolute (Pixel) 
	 * value of the passed dimension string (rounded to the nearest integer).
	 *
	 * @see #DIMENSION_UNIT_PATTERN
	 */
	public static int dimensionalStringToPx(String value, int defaultValue, DisplayMetrics displayMetrics) {
		// A null value returns defaultValue without logging.
		if (value != null) {
			Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(value);
			if (matcher.matches()) {
				// Negative numbers are clamped, so "-5dp" gives 0 px.
				float floatValue = Math.max(0.0F, Float.valueOf(matcher.group(1)).floatValue());
				DimensionUnit unit = DimensionUnit.parse(matcher.group(3).toLowerCase());
				if (unit != null) {
					// A percentage needs a reference size, so this overload logs and keeps
					// defaultValue.
					if ( unit.equals(DimensionUnit.PERC)) {
						DpsLog.e(DpsLogCategory.PARSING, "Wrong parsing method used for relative (%) dimensional string");
					}else{
						defaultValue = UiUtils.dimensionToPixels(displayMetrics, floatValue, unit, 0);
					}
				} else {
					DpsLog.w(DpsLogCategory.PARSING, "Unrecognized dimensional unit: " + value);
				}
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimensional value: " + value);
			}
		}

		return defaultValue;
	}

	/**
	 * <p>Calculates the value of a dimensional string and returns its numeric (integer) representation.</p>
	 * <p>Supports all Dimensional Units, including {@link UiUtils.DimensionUnit#PERC}</p>
	 *
	 * @param value The value of the parsable dimensional string.
	 * @param defaultValue The default value to return in case of an unparsable dimensional 
	 * string or no string at all.
	 * @param relativeValue The value a percentage dimension is taken of.
	 * @param displayMetrics An object that describes
	 * <p>general information about a display, such as its size, density, and font scaling</p>
	 *
	 * @return the default value if unparsable or no value is provided, otherwise the absolute (Pixel) 
	 * value of the passed dimension string.
	 *
	 * @see #DIMENSION_UNIT_PATTERN
	 */
	public static int dimensionalStringToPx(String value, int defaultValue, int relativeValue, DisplayMetrics displayMetrics) {
		if (value != null) {
			Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(value);
			if (matcher.matches()) {
				float floatValue = Math.max(0.0F, Float.valueOf(matcher.group(1)).floatValue());
				DimensionUnit unit = DimensionUnit.parse(matcher.group(3).toLowerCase());
				if (unit != null) {
					// relativeValue is used only for "%"; for example "50%" with relativeValue 300
					// gives 150.
					defaultValue = UiUtils.dimensionToPixels(displayMetrics, floatValue, unit, relativeValue);
				} else {
					DpsLog.w(DpsLogCategory.PARSING, "Unrecognized diemnsional unit: " + value);
				}
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimesnional value: " + value);
			}
		}

		return defaultValue;
	}

	/**
	 * <p>Gets the absolute (Pixel) value of a dimension (in the specified measurement type or
	 * Dimensional Unit) and returns its numeric (integer) representation.
	 * @param displayMetrics An object that describes
	 * <p>general information about a display, such as its size, density, and font scaling</p>
	 * @param value The dimension measurement of a View object.
	 * @param unit The measurement type (Dimension Unit) of the dimension's value.
	 * <p>Supported Dimensional Units: {@link UiUtils.DimensionUnit#PX},
	 * {@link UiUtils.DimensionUnit#IN}, {@link UiUtils.DimensionUnit#MM}, {@link UiUtils.DimensionUnit#DIP},
	 * {@link UiUtils.DimensionUnit#DP}, {@link UiUtils.DimensionUnit#SP}, {@link UiUtils.DimensionUnit#PT},
	 * {@link UiUtils.DimensionUnit#PERC}</p>
	 * @return the absolute (Pixel) value of the systemised dimension,
	 * otherwise zero (0) if the passed dimensional unit was undetermined.
	 */
	@SuppressWarnings("incomplete-switch")
	public static int dimensionToPixels(DisplayMetrics displayMetrics, float value, DimensionUnit unit, int relativeValue) {
		// A null unit throws NullPointerException here.
		switch (unit) {
			case PX:
				return Math.round(value);
			case DIP:
			case DP:
				return UiUtils.dpToPx(displayMetrics, value);
			case SP:
				return UiUtils.spToPx(displayMetrics, value);
			case IN:
				return UiUtils.inToPx(displayMetrics, value);
			case PT:
				return UiUtils.inToPx(displayMetrics, value / 72.0F);
			case MM:
				return UiUtils.mmToPx(displayMetrics, value);
			case PERC:
				// Truncates instead of rounding: 33.3% of 100 gives 33.
				return (int)((value / 100.0) * relativeValue);
		}
		// Unreachable for the current constants; only reached by a constant added later without a
		// case.
		return 0;
	}

	/**
	 * <p>Converts the value of a dimension in DP (Density Independent Pixel) to absolute (Pixel) value
	 * and returns its numeric (rounded to the nearest integer) representation.</p>
	 *
	 * @param displayMetrics An object that describes
	 * <p>general information about a display, such as its size, density, and font scaling</p>
	 * @param dpValue value to convert
	 *
	 * @return the value returned in pixels (rounded to the nearest integer)
	 */
	public static int dpToPx(DisplayMetrics displayMetrics, float dpValue) {
		// Uses horizontal physical dpi over 160; with xdpi 320, 10 dp gives 20 px.
		return Math.round((displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT) * dpValue);
	}

	/**
	 * <p>Converts the value of a dimension in IN (Inch) to absolute (Pixel) value and returns its 
	 * numeric (rounded to the nearest integer) representation.</p>
	 *
	 * @param displayMetrics An object that describes
	 * <p>general information about a display, such as its size, density, and font scaling</p>
	 * @param inValue value to convert in inches
	 *
	 * @return the value returned in pixels (rounded to the nearest integer)
	 */
	public static int inToPx(DisplayMetrics displayMetrics, float inValue) {
		// With xdpi 320, 0.5 in gives 160 px.
		return Math.round(displayMetrics.xdpi * inValue);
	}
	
	/**
	 * <p>Converts the value of a dimension in MM (Millimetre) to absolute (Pixel) value and returns its 
	 * numeric (rounded to the nearest integer) representation.</p>
	 *
	 * @param displayMetrics An object that describes
	 * <p>general information about a display, such as its size, density, and font scaling</p>
	 * @param mmValue value to convert in millimetres
	 *
	 * @return the value returned in pixels (rounded to the nearest integer)
	 */
	public static int mmToPx(DisplayMetrics displayMetrics, float mmValue) {
		// There are 25.4 mm per inch; with xdpi 254, 3 mm gives 30 px.
		return Math.round((float)(displayMetrics.xdpi / 25.4) * mmValue);
	}

	/**
	 * <p>Converts the value of a dimension in SP (Scale Pixel), a specialised 
	 * Scale-Independent Pixel dimensional unit defined for displaying font sizes, 
	 * to absolute (Pixel) value and returns its numeric (rounded to the nearest 
	 * integer) representation.</p>
	 *
	 * @param displayMetrics An object that describes
	 * <p>general information about a display, such as its size, density, and font scaling</p>
	 * @param spValue value to convert in SP
	 *
	 * @return the value returned in pixels (rounded to the nearest integer)
	 */
	public static int spToPx(DisplayMetrics displayMetrics, float spValue) {
		// scaledDensity includes the user's font scale; with density 2.0 and font scale 1.15, 10
		// sp gives 23 px.
		return Math.round(displayMetrics.scaledDensity * spValue);
	}
	
	@SuppressLint("NewApi")
	public static void postInvalidateWithCompatibility(View view) {
		// postInvalidateOnAnimation exists only from API 16 and waits for the next animation
		// frame.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.postInvalidateOnAnimation();
		} else {
			view.postInvalidate();
		}
	}

	/**
	 * <p>Checks if a child view contains the pixel coordinates that have been hit on a parent view.</p>
	 *
	 * @param childView The child view of a parent.
	 * @param pixelX The x pixel coordinate that has been hit.
	 * @param pixelY The y pixel coordinate that has been hit.
	 * @return true if the child view contains the specified pixel coordinates, otherwise false.
	 */
	public static boolean childViewHitTest(View childView, float pixelX, float pixelY) {
		Rect childRect = new Rect();
		int[] locationOnScreen = new int[2];

		// These are screen coordinates, so pixelX and pixelY must be screen-relative too, not
		// view-local.
		childView.getLocationOnScreen(locationOnScreen);

		// Get the view's x coordinate within the screen
		int viewX = locationOnScreen[0];
		// Right edge: the view's screen X plus its width
		int shiftedX = viewX + childView.getWidth();
		// Left and right view coordinates within the screen
		childRect.left = viewX;
		childRect.right = shiftedX;

		// Get the view's y coordinate within the screen
		int viewY = locationOnScreen[1];
		// Bottom edge: the view's screen Y plus its height
		int shiftedY = viewY + childView.getHeight();
		// Top and bottom view coordinates within the screen
		childRect.top = viewY;
		childRect.bottom = shiftedY;

		// Perform hit test to check if touch event is in specified view
		return childRect.contains((int) pixelX, (int) pixelY);
	}
	
	/**
	 * <p>Checks if a child view's visibility state is at {@code View.VISIBLE}. If the child view's class
	 * implements the VisibilityOverrider interface, then its {@code actingVisible} method is 
	 * called.</p>
	 *
	 * @param childView The child view of a parent.
	 * @return true if the child view's visibility state is at {@code View.VISIBLE} or if acting as visible, 
	 * otherwise false.
	 */
	public static boolean childViewVisibilityTest(View childView) {
		// The overrider is consulted only when the view is not VISIBLE.
		return (childView.getVisibility() == View.VISIBLE) || (childView instanceof VisibilityOverrider && ((VisibilityOverrider)childView).actingVisible());
	}
	
	/**
	 * <p>Sets the child viewport to the area where the child view's rect and the parent viewport
	 * overlap, offset so that its coordinates are relative to the child view's top-left corner.
	 * If there is no parent viewport or no overlap, the child viewport is set to an empty rect.</p>
	 *
	 * @param childRect The child view's extreme edges Rect coordinates (top-left and bottom-right).
	 * @param parentRect The parent view's viewport Rect coordinates, in the same coordinate
	 * system as {@code childRect}.
	 * @param childViewportRectTemp The rectangle that receives the result (cannot be {@code null}).
	 */
	public static void setChildViewportRectRelativeToParentViewportRect(Rect childRect, Rect parentRect, Rect childViewportRectTemp) {
		if(childViewportRectTemp == null) {
			// The result needs a rectangle to be stored in
			throw new IllegalArgumentException("Child Viewport should not be null");
		}
		
		if (parentRect == null) {
			// No parent viewport, so nothing of the child is visible
			childViewportRectTemp.set(0, 0, 0, 0);
		} else {
			// Example: child (100,100,300,300) and parent (0,0,200,200) intersect at
			// (100,100,200,200), which the offset turns into (0,0,100,100).
			if (childViewportRectTemp.setIntersect(parentRect, childRect)) {
				// Make the intersection relative to the child's coordinates
				childViewportRectTemp.offset(-childRect.left, -childRect.top);
			} else {
				// Parent viewport lies entirely outside the child's rect
				childViewportRectTemp.set(0, 0, 0, 0);
			}
		}
	}

	/**
	 * The whole string must match: a signed number, optional spaces, then letters or "%". For "
	 * 12.5 dp ", group 1 is "12.5" and group 3 is "dp"; group 2 is not read.
	 */
	public static final Pattern DIMENSION_UNIT_PATTERN = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)?)\\s*([a-zA-Z%]+)\\s*$");
}
