/*
 * A LinearLayout that applies a theme style's background colour and opacity to itself. A null
 * style or null field leaves that property as it was, and the font helper is ignored.
 */
package com.elretor.destinations.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elretor.destinations.utils.FontUtils;

public class ChromeDrawerContainer extends LinearLayout implements ChromeView
{

    public ChromeDrawerContainer(Context context)
    {
        super(context);
    }

    public ChromeDrawerContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils)
    {
        if (ccsd != null)
        {
            if (ccsd.backgroundColor != null)
            {
                setBackgroundColor(ccsd.backgroundColor);
            }
            if (ccsd.backgroundOpacity != null)
            {
                // setAlpha fades the whole view, children included, not only its background.
                setAlpha(ccsd.backgroundOpacity);
            }
        }
    }

}
