/*
 * Manifest metadata for dynamic content: versions, modification date, index and overlay hrefs, a
 * final string-keyed resource map and an optional shared-resource array.
 */
package com.elretor.destinations.model.vo;

import com.elretor.destinations.utils.Version;

import java.util.Date;
import java.util.HashMap;

public class DynamicContentManifestDescriptor extends EntityDescriptor {
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public Date dateModified = null;
    public String indexType = null;
    public String indexHRef = null;
    public String overlaysHRef = null;
    public final HashMap<String, Resource> resources = new HashMap<String, Resource>();
    public Resource[] sharedResources = null;

    /**
     * Compares from the constant, so a null indexType gives false instead of throwing; the match
     * is exact and case-sensitive.
     */
    public boolean isHtmlIndexType() {
        return "text/html".equals(indexType);
    }
}
