/*
 * Describes a grid layout: cells per line, cell aspect ratio, margins and gutter as strings,
 * background, island positions and card templates; every field starts null.
 */
package com.elretor.destinations.model.vo;

import java.util.List;

public class LayoutDescriptor extends EntityDescriptor {

    public String layoutType = null;
    public Integer cellsPerLine = null;
    public Float cellAspectRatio = null;
    public String lateralMargin = null;
    public String topMargin = null;
    public String gutter = null;
    public Integer backgroundColor = null;
    public Boolean useBackgroundImage = null;
    public List<IslandDescriptor> islands = null;
    public List<CardTemplateDescriptor> cardTemplates = null;

}
