/*
 * Pairs one dynamic content item with its collection element and its shared resources. The shared
 * resources are indexed by entity id. Whether WebView caching is enabled is decided once, at
 * construction.
 */
package com.elretor.destinations.collectionview;

import android.os.Build;

import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.CollectionElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains information about some DynamicContent within the CollectionContext.
 */
public class DynamicContentContext {

   private final CollectionElement _collectionElement;
   private final DynamicContent _dynamicContent;
   private final Map<String, SharedResource> _sharedResources;
   private final boolean _enableWebViewCaching;

   public DynamicContentContext(CollectionElement collectionElement, DynamicContent dynamicContent, List<SharedResource> sharedResources) {
      super();

      _collectionElement = collectionElement;
      _dynamicContent = dynamicContent;
      // If two resources share an entity id, the later one in the list replaces the earlier. A
      // null list throws NullPointerException when the loop starts.
      Map<String, SharedResource> sharedResourceMap = new HashMap<String, SharedResource>();
      for (SharedResource sr : sharedResources) {
         sharedResourceMap.put(sr.getEntityId(), sr);
      }
      _sharedResources = sharedResourceMap;
      // Caching is on when there are no shared resources, or when the device runs API 21
      // (Lollipop) or later. Example: three shared resources on API 19 give false, and the same
      // three on API 21 give true.
      _enableWebViewCaching = (_sharedResources == null || _sharedResources.isEmpty()) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
   }

   public CollectionElement getCollectionElement() {
      return _collectionElement;
   }

   public DynamicContent getDynamicContent() {
      return _dynamicContent;
   }

   public Map<String, SharedResource> getSharedResources() {
      return _sharedResources;
   }

   public boolean isWebViewCachingEnabled() {
      return _enableWebViewCaching;
   }
}
