package com.elretor.destinations.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SmartTextView extends TextView {

	public SmartTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SmartTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SmartTextView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// ORs in subpixel and anti-alias flags so any flags already set are kept.
		setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 *
	 * Using the available height, determine the maximum number of lines that fit in this TextView.
	 * If more than one line fits, limit the view to the number of whole lines that fit.
	 * If less than one line fits, make the text invisible.
	 *
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get the size of the area we have to fit the text into
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Height is lineHeight * numberOfLines - (numberOfLines - 1) * lineSpacingExtra
		// So numberOfLines = (height + lineSpacingExtra) / lineHeight
		float numberOfLines = (heightSize + getLineSpacingExtra()) / getLineHeight();

		// If more than one line fits, limit the maximum number of lines to the whole lines that fit
		if (numberOfLines > 1) {
			// For example, height 100, spacing extra 4 and line height 26 give 104/26 = 4 lines.
			setMaxLines((int) numberOfLines);
		// If not even one line fits, hide the text
		} else if (numberOfLines < 1) {
			// INVISIBLE keeps its layout space, and only setText makes the view visible again.
			// Exactly one line changes nothing.
			setVisibility(INVISIBLE);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);

		if (text == null || text.length() == 0) {
			// Null or empty text collapses the view so it takes no layout space.
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}

		// Relayout so onMeasure recomputes the line limit and visibility for the new text.
		requestLayout();
	}
}
