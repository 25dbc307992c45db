/*
 * Builds, for one collection, an operation-list item for each dynamic banner found in the chunks
 * it already holds. Each item decides on demand whether the banner or its shared resources still
 * need fetching, and if so starts a combined update-and-download operation. The two injected
 * fields are read only inside those items, so the list must be member-injected before its items
 * are queried or submitted.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionDynamicBannersOperationList extends OperationList {

  @Inject OperationFactory _operationFactory;
  @Inject SharedResourceUtils _sharedResourceUtils;

  private final Collection _collection;

  public PinCollectionDynamicBannersOperationList(Collection collection) {
    _collection = collection;
  }

  @Override protected OperationListItem[] getItems() {
    List<OperationListItem> itemList = new ArrayList<OperationListItem>();

    // Only chunks already present are walked; a collection with no chunks or no banners yields an
    // empty array.
    List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
    for (ISignalingPagedChunk chunk : chunks) {
      List<CollectionElement> collectionElements = chunk.getElementsClone();

      for (final CollectionElement collectionElement : collectionElements) {
        ContentElement contentElement = collectionElement.getContentElement();
        if (contentElement instanceof DynamicBanner) {
          final DynamicBanner banner = (DynamicBanner) contentElement;
          itemList.add(new OperationListItem() {
            @Override public boolean needsToPerformOperation() {
              // Work is needed unless the banner is installed, its manifest is current and every
              // shared resource it lists is installed. For example, an installed banner with a
              // current manifest and two shared resources, one of whose latest versions is not
              // installed, makes the loop return true.
              if (banner.isInstalled() && !_sharedResourceUtils.shouldUpdateManifestJson(banner)) {
                java.util.Collection<DynamicContentSharedResource> dynamicContentSharedResources =
                    banner.getManifestJson().sharedResourcesMap.values();
                for (DynamicContentSharedResource dynamicContentSharedResource : dynamicContentSharedResources) {
                  UnversionedReference<SharedResource> sharedResourceReference =
                      dynamicContentSharedResource.getSharedResource();
                  // Only the latest version of each referenced resource is checked, not older
                  // ones.
                  SharedResource sharedResource = sharedResourceReference.getLatest();
                  if (!sharedResource.isInstalled()) {
                    return true;
                  }
                }
                return false;
              }
              return true;
            }

            @Override public Operation<OperationProgress> submitOperation() throws Exception {
              // The trailing false is passed to the factory unchanged; the operation is started
              // here and returned so the list can track it.
              Operation<OperationProgress> downloader =
                  _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection,
                      collectionElement, banner, false);

              downloader.start();
              return downloader;
            }
          });
        }
      }
    }

    OperationListItem[] items = new OperationListItem[itemList.size()];
    for (int i = 0; i < items.length; i++) {
      items[i] = itemList.get(i);
    }
    return items;
  }

  @Override public String getThreadDescription() {
    return _collection.getId();
  }
}
