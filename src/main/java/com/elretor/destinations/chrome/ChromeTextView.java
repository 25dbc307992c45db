/*
 * Text view that takes its colour, face and size from a style descriptor according to its text
 * type: highlight, hyperlink, or regular for any other value. setCustomStyle reads the type only
 * when it runs. Call setTextType first, because changing the type later does not restyle the view
 * until setCustomStyle is called again.
 */
package com.elretor.destinations.chrome;

import android.content.Context;
import android.util.AttributeSet;

import com.elretor.destinations.utils.FontUtils;

public class ChromeTextView extends android.widget.TextView implements ChromeView
{
	public static int TYPE_REGULAR = 1;
	public static int TYPE_HIGHLIGHT = 2;
	public static int TYPE_HYPERLINK = 3;

	/**
	 * Defaults to regular, so a view whose type is never set takes the plain fontColor and
	 * fontFace.
	 */
	private int _textType = TYPE_REGULAR;

	public ChromeTextView(Context context)
	{
		super(context);
	}

	public ChromeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ChromeTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils)
	{
		//																							Sanity check
		if (ccsd != null)
		{
			// A null descriptor field leaves the current colour or face as it is, and fontUtils is
			// used only when a face name is present.
			if (_textType == TYPE_HIGHLIGHT)
			{
				if (ccsd.fontColorHighlighted != null)
				{
					setTextColor(ccsd.fontColorHighlighted);
				}

				if (ccsd.fontFaceHighlighted != null)
				{
					setTypeface(fontUtils.getFontFace(ccsd.fontFaceHighlighted));
				}
			}
			else if (_textType == TYPE_HYPERLINK)
			{
				if (ccsd.hyperlinkFontColor != null)
				{
					setTextColor(ccsd.hyperlinkFontColor);
				}

				if (ccsd.hyperlinkFontFace != null)
				{
					setTypeface(fontUtils.getFontFace(ccsd.hyperlinkFontFace));
				}
			}
			else
			{
				if (ccsd.fontColor != null)
				{
					setTextColor(ccsd.fontColor);
				}

				if (ccsd.fontFace != null)
				{
					setTypeface(fontUtils.getFontFace(ccsd.fontFace));
				}
			}

			// Font size is shared by all three types, so it is applied after the type-specific
			// branch.
			if (ccsd.fontSize != null)
			{
				setTextSize(ccsd.fontSize);
			}
		}
	}

	public void setTextType(int textType)
	{
		_textType = textType;
	}
}
