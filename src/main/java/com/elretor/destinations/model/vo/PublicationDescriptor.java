/*
 * Publication-level settings: title, product ids, sharing and search flags, and a map from string
 * keys to top-level collection descriptors that starts empty rather than null.
 */
package com.elretor.destinations.model.vo;

import java.util.HashMap;
import java.util.List;

public class PublicationDescriptor extends EntityDescriptor {
    public String title = null;
    public List<String> productIds = null;
    public HashMap<String, CollectionDescriptor> topLevelContent = new HashMap<String, CollectionDescriptor>();
    public Boolean socialSharingEnabled = null;
    public Boolean searchEnabled = null;
    public Boolean searchPreflightEnabled = null;
    public Boolean searchProductionEnabled = null;
}
