/*
 * Plain preference whose row text follows a stored descriptor. setCustomStyle keeps the descriptor
 * and font helper without touching any view. Each onBindView call lets the superclass bind the
 * row, then sets the title and summary font colour, face and size from the descriptor. A null
 * descriptor leaves the default look.
 */
package com.elretor.destinations.chrome.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeView;
import com.elretor.destinations.utils.FontUtils;

public class ChromePreference extends Preference implements ChromeView
{
	private FontUtils _fontUtils;
	private ChromeStyleDescriptor _ccsd;

	public ChromePreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public ChromePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ChromePreference(Context context)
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
			TextView summaryView = (TextView) view.findViewById(android.R.id.summary);

			// Each attribute is set only when the descriptor supplies it, and always on both title
			// and summary together.
			if (_ccsd.fontColor != null)
			{
				titleView.setTextColor(_ccsd.fontColor);
				summaryView.setTextColor(_ccsd.fontColor);
			}

			if (_ccsd.fontFace != null)
			{
				// The face name is resolved through the stored font helper, which is used only
				// when a face name is set.
				titleView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
				summaryView.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
			}

			if (_ccsd.fontSize != null)
			{
				titleView.setTextSize(_ccsd.fontSize);
				summaryView.setTextSize(_ccsd.fontSize);
			}
		}
	}
}
