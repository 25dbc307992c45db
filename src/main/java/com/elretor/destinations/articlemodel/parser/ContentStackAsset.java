/*
 * Holds one page's renditions by role: content, scrubber and thumbnail.
 */
package com.elretor.destinations.articlemodel.parser;

public class ContentStackAsset {
	public AssetRendition content;

	public AssetRendition scrubber;

	public AssetRendition thumbnail;
}
