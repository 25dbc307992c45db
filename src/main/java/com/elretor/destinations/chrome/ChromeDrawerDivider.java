/*
 * A plain View that a theme style either hides or paints with its secondary colour and opacity.
 * The font helper passed in is not used.
 */
package com.elretor.destinations.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elretor.destinations.utils.FontUtils;

public class ChromeDrawerDivider extends View implements ChromeView
{

    public ChromeDrawerDivider(Context context)
    {
        super(context);
    }

    public ChromeDrawerDivider(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils)
    {
        if (ccsd != null)
        {
            // A barStyle of 0 makes the view invisible while keeping its layout space, and colour
            // is then ignored. Opacity is applied only together with a secondary colour, and
            // nothing here makes the view visible again.
            if (ccsd.barStyle != null && ccsd.barStyle == 0)
            {
                setVisibility(INVISIBLE);
            }
            else if (ccsd.secondaryColor != null)
            {
                this.setBackgroundColor(ccsd.secondaryColor);
                if (ccsd.secondaryOpacity != null)
                {
                    setAlpha(ccsd.secondaryOpacity);
                }
            }
        }
    }

}
