/*
 * Checkbox preference whose row is styled from a descriptor each time Android binds its view.
 * setCustomStyle only stores the descriptor and font helper. onBindView lets the superclass bind
 * the row first, then sets the title and summary font colour, face and size and tints the
 * checkbox. A descriptor set after binding shows on the next bind.
 */
package com.elretor.destinations.chrome.prefs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeView;
import com.elretor.destinations.utils.FontUtils;

public class ChromeCheckBoxPreference extends CheckBoxPreference implements ChromeView
{
	private FontUtils _fontUtils;
	private ChromeStyleDescriptor _ccsd;

	public ChromeCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public ChromeCheckBoxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ChromeCheckBoxPreference(Context context)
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

			// The checkbox found here is cast to the AppCompat widget, so the row layout must
			// supply one under the platform checkbox id.
			AppCompatCheckBox checkboxView = (AppCompatCheckBox) view.findViewById(android.R.id.checkbox);
			if (_ccsd.secondaryColor != null)
			{
				// On API 21 and above the button is tinted through a colour state list. Older
				// versions replace the button drawable with a flat block of secondaryColor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					// Tint the checkbox the same colour in both checked states
					ColorStateList csl = new ColorStateList(new int[][]{
							new int[]{-android.R.attr.state_checked},
							new int[]{android.R.attr.state_checked}
					}, new int[]{_ccsd.secondaryColor, _ccsd.secondaryColor});
					// A negated attribute matches the state being off, so the two entries cover
					// unchecked and checked respectively.
					checkboxView.setButtonTintList(csl);
				}
				else
				{
					checkboxView.setButtonDrawable(new ColorDrawable(_ccsd.secondaryColor));
				}
			}

			if (_ccsd.secondaryOpacity != null)
			{
				// Alpha fades the whole checkbox, independent of any colour set above.
				checkboxView.setAlpha(_ccsd.secondaryOpacity);
			}
		}
	}
}
