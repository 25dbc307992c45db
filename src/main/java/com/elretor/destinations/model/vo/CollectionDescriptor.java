/*
 * Collection of content with search, navigation and download options, its elements and layout,
 * card templates, a restricted-collection string map and an optional visibility response. isSearch
 * starts false; the other fields start null.
 */
package com.elretor.destinations.model.vo;

import com.elretor.destinations.entitlement.ContentVisibilityResponse;

import java.util.HashMap;
import java.util.List;

public class CollectionDescriptor extends ContentDescriptor {
    public Boolean isSearch = false;
    public String searchKeyword = null;
    public String openTo = null;
    public Boolean allowDownload = null;
    public Boolean isIssue = null;
    public Integer maxSize = null;
    public Boolean horizontalNavigation = null;
    public String readingPosition = null;
    public ElementsDescriptor elements = null;
    public LayoutDescriptor layout = null;
    public List<CardTemplateDescriptor> cardTemplates = null;
    public HashMap<String, String> restrictedCollectionMap = null;
    public ContentVisibilityResponse contentVisibilityResponse = null;
    
    /**
     * A collection counts as filterable exactly when a visibility response is attached; nothing
     * else is checked.
     */
    public boolean isFilterable(){
        return this.contentVisibilityResponse != null;
    }
}
