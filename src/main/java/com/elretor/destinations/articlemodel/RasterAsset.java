/*
 * An asset subclass for raster images that only forwards its arguments to Asset.
 */
package com.elretor.destinations.articlemodel;

import android.net.Uri;

public class RasterAsset extends Asset {

	public RasterAsset(Uri uri, String source, Dimension size) {
	    super(uri, source, size);
	}

}
