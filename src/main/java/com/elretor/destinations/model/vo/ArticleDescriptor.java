/*
 * Article-specific descriptor layered on dynamic content: visibility flags, page count, tiles,
 * layout policy, format version, assets, overlays, dimensions, orientation and migration flags,
 * plus a parse cache. Boxed types let null mean "not set", distinct from false or zero.
 */
package com.elretor.destinations.model.vo;

import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.LayoutType;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.parser.ContentStackAsset;
import com.elretor.destinations.model.Tile;
import com.elretor.destinations.model.enums.Orientation;
import com.elretor.destinations.utils.Version;

import java.util.List;

public class ArticleDescriptor extends DynamicContentDescriptor {
    // Flags
    public Boolean hideFromBrowsePage = null;
    public String accessState = null;
    public Boolean includeInHome = null;
    public Boolean isFitToScreen = null;
    // Metadata
    public Integer pages = null;
    public List<Tile> tiles = null;
    public LayoutType layoutPolicy = null;
    public Boolean isSmoothscrolling = null;
    public Version formatVersion = null;
    public List<ContentStackAsset> assets = null;
    public List<Overlay> overlays = null;
    public Dimension dimensions = null;
    //Cache
    public Boolean isParsed = false;
    public String articleText = null;

    public Orientation orientation = null;
    public Boolean isLegacyFolioFormat = null;
    public Boolean isMigrated = null;
    public Boolean isServedFromPhoneGap = null;
}
