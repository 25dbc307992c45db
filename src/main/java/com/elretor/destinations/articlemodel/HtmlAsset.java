/*
 * An asset subclass for HTML content that only forwards its arguments to Asset.
 */
package com.elretor.destinations.articlemodel;

import android.net.Uri;

public class HtmlAsset extends Asset {
	
	public HtmlAsset(Uri uri, String source, Dimension size)
	{
	    super(uri, source, size);
	}
}
