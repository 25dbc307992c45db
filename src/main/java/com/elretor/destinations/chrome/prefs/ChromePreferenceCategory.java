/*
 * Category header that restyles its title on every bind. It uses the descriptor's highlighted
 * colour and face plus the regular font size, and styles no summary. setCustomStyle only stores
 * the descriptor and font helper, so a change shows at the next bind.
 */
package com.elretor.destinations.chrome.prefs;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeView;
import com.elretor.destinations.utils.FontUtils;

public class ChromePreferenceCategory extends PreferenceCategory implements ChromeView
{
	private FontUtils _fontUtils;
	private ChromeStyleDescriptor _ccsd;

	public ChromePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public ChromePreferenceCategory(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ChromePreferenceCategory(Context context)
	{
		super(context);
	}

	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils)
	{
		_ccsd = ccsd;
		_fontUtils = fontUtils;
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		//																							Sanity check
		if (_ccsd != null)
		{
			//																						Get views
			TextView titleView = (TextView) view.findViewById(android.R.id.title);

			// Only the highlighted colour and face are read here; fontColor and fontFace have no
			// effect on category titles.
			if (_ccsd.fontColorHighlighted != null)
			{
				titleView.setTextColor(_ccsd.fontColorHighlighted);
			}

			if (_ccsd.fontFaceHighlighted != null)
			{
				titleView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFaceHighlighted));
			}

			// Size comes from the shared fontSize, since the descriptor has no highlighted size.
			if (_ccsd.fontSize != null)
			{
				titleView.setTextSize(_ccsd.fontSize);
			}
		}
	}
}
