/*
 * Manifest data with format and viewer versions, string-keyed resources and a shared-resource
 * list, all created empty and final. sharedResourcesMap uses Resource keys, and Resource defines
 * no equals or hashCode, so a lookup matches only the same instance.
 */
package com.elretor.destinations.model.vo;

import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestJsonDescriptor extends EntityDescriptor{

	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public final HashMap<String, Resource> resources = new HashMap<String, Resource>();
	public final List<Resource> sharedResources = new ArrayList<Resource>();
	public final Map<Resource, DynamicContentSharedResource> sharedResourcesMap = new HashMap<Resource, DynamicContentSharedResource>();
	
}
