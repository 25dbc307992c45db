/*
 * Drawer menu entry that styles itself from a descriptor and switches between a selected and a
 * deselected look. setCustomStyle applies the base font colour, face, alpha and size, and stores
 * the descriptor and font helper. setSelectedWithDefault and setDeselectedWithDefault read those
 * stored values later, so they must follow setCustomStyle to use the descriptor. Without a stored
 * descriptor, both only set the caller's default background colour.
 */
package com.elretor.destinations.chrome;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.elretor.destinations.R;
import com.elretor.destinations.utils.FontUtils;

public class DrawerMenuItemView extends android.widget.TextView implements ChromeView
{
	private FontUtils _fontUtils;
	private ChromeStyleDescriptor _ccsd;

	public DrawerMenuItemView(Context context)
	{
		super(context);
		init(context, null);
	}

	public DrawerMenuItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public DrawerMenuItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		//																				sanity check
		if (attrs != null)
		{
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DrawerMenuItemView);

			// The array comes from a shared pool, so it must be recycled once and not used
			// afterwards.
			ta.recycle();
		}
	}

	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils)
	{
		_ccsd = ccsd;
		_fontUtils = fontUtils;

		//																							Sanity check
		if (ccsd != null)
		{
			if (ccsd.fontColor != null)
			{
				setTextColor(ccsd.fontColor);
			}

			if (ccsd.fontFace != null)
			{
				setTypeface(_fontUtils.getFontFace(ccsd.fontFace));
			}

			if (ccsd.backgroundOpacity != null)
			{
				// Alpha applies to the whole view, text and background alike, not only the
				// background.
				setAlpha(ccsd.backgroundOpacity);
			}

			if (_ccsd.fontSize != null)
			{
				setTextSize(_ccsd.fontSize);
			}
		}
	}

	/**
	 * Selected look: primaryColor background, else defaultColor. Highlighted colour, alpha and
	 * face replace the base ones only where they are present.
	 */
	public void setSelectedWithDefault(int defaultColor)
	{
		if (_ccsd != null)
		{
			if (_ccsd.primaryColor != null)
			{
				setBackgroundColor(_ccsd.primaryColor);
			}
			else
			{
				setBackgroundColor(defaultColor);
			}

			if (_ccsd.fontColorHighlighted != null)
			{
				setTextColor(_ccsd.fontColorHighlighted);
			}

			if (_ccsd.fontOpacityHighlighted != null)
			{
				setAlpha(_ccsd.fontOpacityHighlighted);
			}

			if (_ccsd.fontFaceHighlighted != null)
			{
				setTypeface(_fontUtils.getFontFace(_ccsd.fontFaceHighlighted));
			}
		}
		else
		{
			setBackgroundColor(defaultColor);
		}
	}

	/**
	 * Null descriptor values leave current settings in place. A highlighted colour, alpha or face
	 * set while selected stays unless the descriptor has a matching base value.
	 */
	public void setDeselectedWithDefault(int defaultColor)
	{
		if (_ccsd != null)
		{
			if (_ccsd.backgroundColor != null)
			{
				setBackgroundColor(_ccsd.backgroundColor);
			}
			else
			{
				setBackgroundColor(defaultColor);
			}

			if (_ccsd.fontColor != null)
			{
				setTextColor(_ccsd.fontColor);
			}

			if (_ccsd.backgroundOpacity != null)
			{
				setAlpha(_ccsd.backgroundOpacity);
			}

			if (_ccsd.fontFace != null)
			{
				setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
			}
		}
		else
		{
			setBackgroundColor(defaultColor);
		}
	}
}
