/*
 * Asset types keyed by manifest name. fromString ignores case, so "WEB" yields HTML, and it throws
 * IllegalArgumentException for unknown names.
 */
package com.elretor.destinations.articlemodel.parser;

enum AssetType {
	RASTER("raster"), PDF("pdf"), HTML("web");

	private String _name;

	private AssetType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	static AssetType fromString(String type) {
		for (AssetType t : AssetType.values()) {
			if (type.equalsIgnoreCase(t.toString())) {
				return t;
			}
		}
		throw new IllegalArgumentException("Unknown asset type");
	}
}
