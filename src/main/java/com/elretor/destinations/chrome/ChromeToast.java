package com.elretor.destinations.chrome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elretor.destinations.R;

/**
 * Static helper only. The private constructor prevents instances.
 */
public class ChromeToast
{
	private ChromeToast()
	{
	}

	/**
	 * Displays a toast styled by the toast style descriptor, or a plain toast when no
	 * customization or toast style is available.
	 *
	 * @param context  The application's environment.
	 * @param text     The text to display in the toast.
	 * @param duration How long to display the message.
	 * @param cc       The chrome customization supplying the toast style, may be null.
	 */
	public static void show(Context context, String text, int duration, ChromeCustomization cc)
	{
		//																							Sanity check.
		if (cc != null)
		{
			ChromeStyleDescriptor ccsd = cc.getStyleDescriptorFor(ChromeViewType.TOAST_STYLE);
			// If there is no customization or no toast style, this falls through to the platform
			// toast below.
			if (ccsd != null)
			{
				//																					set up container
				LinearLayout layout = new LinearLayout(context);

				//																					set up text container
				TextView toastView = new TextView(context);
				toastView.setText(text);
				toastView.setGravity(Gravity.CENTER_VERTICAL);

				if (ccsd.fontColor != null)
				{
					toastView.setTextColor(ccsd.fontColor);
				}

				if (ccsd.fontSize != null)
				{
					toastView.setTextSize(ccsd.fontSize);
				}

				//																					set drawable, if supplied
				if (ccsd.backgroundColor != null)
				{
					// The pill drawable is fetched only when a background colour is set. A null
					// drawable keeps the TextView's default background.
					Drawable pillShape = cc.getCustomDrawable(ChromeViewType.TOAST_STYLE, R.drawable.pill, true);
					if (pillShape != null)
					{
						toastView.setBackground(pillShape);
					}
				}

				//																					set opacity
				if (ccsd.backgroundOpacity != null)
				{
					// Alpha applies to the whole text view, so the text fades along with the
					// background.
					toastView.setAlpha(ccsd.backgroundOpacity);
				}

				if (ccsd.fontFace != null)
				{
					toastView.setTypeface(cc.getFontUtils().getFontFace(ccsd.fontFace));
				}

				if (ccsd.fontSize != null)
				{
					toastView.setTextSize(ccsd.fontSize);
				}

				// setPadding takes pixels, so the visible padding varies with screen density.
				toastView.setPadding(20, 20, 20, 20);

				//																					add into container
				layout.addView(toastView);

				//																					create toast
				Toast toast = new Toast(context);
				toast.setView(layout);
				toast.setDuration(duration);
				//																					and now display it
				toast.show();

				// Returning here stops the default toast below from showing as well.
				return;
			}
		}

		//																							default toast
		Toast.makeText(context, text, duration).show();

	}
}
