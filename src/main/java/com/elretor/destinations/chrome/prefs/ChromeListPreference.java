/*
 * List preference whose title and summary take the descriptor's font colour, face and size.
 * setCustomStyle only stores the descriptor and font helper. onBindView applies them after the
 * superclass has bound the row, so styling is redone on every bind and a later descriptor takes
 * effect at the next one.
 */
package com.elretor.destinations.chrome.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeView;
import com.elretor.destinations.utils.FontUtils;

public class ChromeListPreference extends ListPreference implements ChromeView
{
	private FontUtils _fontUtils;
	private ChromeStyleDescriptor _ccsd;

	public ChromeListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ChromeListPreference(Context context)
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

			// Each attribute is applied only when present, and then to title and summary alike;
			// null values keep the layout's own styling.
			if (_ccsd.fontColor != null)
			{
				titleView.setTextColor(_ccsd.fontColor);
				summaryView.setTextColor(_ccsd.fontColor);
			}

			if (_ccsd.fontFace != null)
			{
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
