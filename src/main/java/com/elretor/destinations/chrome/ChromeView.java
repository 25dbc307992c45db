/*
 * Contract for views and preferences that accept a style descriptor and font helper.
 */
package com.elretor.destinations.chrome;

import com.elretor.destinations.utils.FontUtils;

public interface ChromeView
{
	void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils);
}
