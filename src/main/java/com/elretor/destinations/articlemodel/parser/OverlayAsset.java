/*
 * Mutable holder for an overlay asset's fields; type defaults to RASTER.
 */
package com.elretor.destinations.articlemodel.parser;

import com.elretor.destinations.articlemodel.Dimension;

class OverlayAsset {
	public String id;
	public String source;
	public Dimension size;
	public String tag;
	public AssetType type = AssetType.RASTER;
}
