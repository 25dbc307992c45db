/*
 * Holds one parsed rendition: source keeps the href text, and uri holds that href resolved against
 * the article root.
 */
package com.elretor.destinations.articlemodel.parser;

import android.net.Uri;

import com.elretor.destinations.articlemodel.Dimension;

class AssetRendition {
	public AssetType type;

	public String source; // raw href, resolved into uri
	public boolean includesOverlays = false;
	public boolean paginated = false;

	public Uri uri;
	public Dimension size;
}
