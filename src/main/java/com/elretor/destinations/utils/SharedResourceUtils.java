package com.elretor.destinations.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.ArticleSharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.ManifestJsonDescriptor;
import com.elretor.destinations.model.vo.Resource;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton, so the SettingsService from the one injected instance is shared by every caller.
 */
@Singleton
public class SharedResourceUtils {
    private final SettingsService _settingsService;
    /**
     * Constructor
     * @param settingsService SettingsService
     */
    @Inject
    public SharedResourceUtils(SettingsService settingsService) {
        _settingsService = settingsService;
    }

    /**
     * A shared resource consists of many objects. Each shared resource object may be referenced in
     * a dynamic article's html document. The path to these objects needs to point to the storage
     * location of the shared resource the object belongs to.
     *
     * This method converts a given uri to a shared resource uri to a file location that gets its
     * mapping updated to point to the currently active shared resource. While the symbolic link
     * from folder is realized as a physical folder, its contents are links to actual files. That
     * way when the article is updated to use a different shared resource object .html file,
     * all of its links to its respective shared resource object files will also be updated.
     *
     * @param dynamicContent The dynamicContent using the resource object's path
     * @param sharedResources The mapping of entity id to an active shared resource version
     * @param uri The object path uri to convert
     * @return the updated object path referencing the active shared resource
     */
    public Uri convertSharedResourceUri(DynamicContent dynamicContent, Map<String, SharedResource> sharedResources, Uri uri) {
        // Only file URIs are rewritten. Any other scheme, such as http, is returned unchanged.
        if (UriUtils.isFileUri(uri)) {
            List<DynamicContentSharedResource> contentSharedResources = dynamicContent.getSharedResources();
            // With no joins on the content, or no active-version map, nothing can be remapped and
            // the uri is returned as is.
            if (contentSharedResources == null || contentSharedResources.isEmpty() || sharedResources == null || sharedResources.isEmpty()) {
                return uri;
            }

            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "convertSharedResourceUri uri=%s", uri);
            String strUri = uri.toString();
            Uri updatedResourceUri, symbolicLinkFrom, symbolicLinkTo;
            String sharedResourceEntityId;
            SharedResource currentSharedResource;
            // The first join whose link-from folder prefixes the uri wins. Later joins are not
            // checked after a match.
            for (DynamicContentSharedResource dynamicContentSharedResource : contentSharedResources) {
                symbolicLinkFrom = Uri.fromFile(dynamicContentSharedResource.getSymbolicLinkFrom());
                sharedResourceEntityId = dynamicContentSharedResource.getSharedResource().getEntityId();
                currentSharedResource = sharedResources.get(sharedResourceEntityId);
                if (currentSharedResource != null) {
                    symbolicLinkTo = Uri.fromFile(currentSharedResource.getSymbolicLinkTo());

                    // The trailing "/" makes the uri match only inside the folder, so ".../abc"
                    // never matches a uri under a sibling ".../abcd".
                    if (strUri.startsWith(symbolicLinkFrom.toString() + "/")) {
                        updatedResourceUri = Uri.parse(strUri.replace(symbolicLinkFrom.toString(), symbolicLinkTo.toString()));
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Converted shared resource uri to %s", updatedResourceUri);
                        return updatedResourceUri;
                    }
                } else {
                    DpsLog.e(DpsLogCategory.SHARED_RESOURCE,
                            "Failed to find a shared resource matching entity id \"%s\" for dynamicContent \"%s\"", sharedResourceEntityId, dynamicContent.getEntityId());
                }
            }
        }
        return uri;
    }



    /**
     * Returns null when MimeTypeMap has no type for the url's extension.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }


    /**
     * @param sharedResource the shared resource object to retrieve the symbolic link from folder for
     * @return The symbolic link from folder for a shared resource, or null if the delivery url can't be created
     */
    public File createSymbolicLinkFrom(Resource sharedResource) {
        // The folder is named after the last path segment of the delivery url. A url ending in
        // "/res/42" gives "<external files dir>/42".
        File folder = null;
        Uri uri;
        try {
            String sharedResourceUrl = _settingsService.createDeliveryUrl(sharedResource.href);
            uri = Uri.parse(sharedResourceUrl);
        } catch (IOException io) {
            // Returns null when the delivery url can't be built. Callers must handle that.
            return folder;
        }
        String sharedResourceId = uri.getLastPathSegment();

        File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        folder = new File(externalFilesDir, sharedResourceId);

        return folder;
    }

    /**
     * @param dynamicContent DynamicContent check update requirements for
     * @return Whether or not this dynamicContent requires a update of it's ManifestJson
     */
    public boolean shouldUpdateManifestJson(DynamicContent dynamicContent) {
        // An update is always requested when the objects aren't downloaded or the descriptor is
        // missing. Otherwise the per-resource auto-update flags decide.
        boolean dynamicContentHasInstalledSharedResources = dynamicContent.isDownloaded(
                DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
        ManifestJsonDescriptor manifestJson = dynamicContent.getManifestJson();

        boolean shouldUpdate;
        if (dynamicContentHasInstalledSharedResources && manifestJson != null) {
            shouldUpdate = shouldTrySharedResourceUpdate(dynamicContent);
        } else {
            shouldUpdate = true;

            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource manifest needs updating. downloaded=%b, descriptorNull=%b, %s",
                    dynamicContentHasInstalledSharedResources,
                    manifestJson == null,
                    dynamicContent.getName());
        }
        return shouldUpdate;
    }

    /**
     * Requires a non-null manifest json. An empty shared resource map gives false.
     */
    public boolean shouldTrySharedResourceUpdate(DynamicContent dynamicContent) {
        boolean shouldTryUpdate = false;
        for (DynamicContentSharedResource dynamicContentSharedResource : dynamicContent.getManifestJson().sharedResourcesMap.values()) {
            UnversionedReference<SharedResource> sharedResource = dynamicContentSharedResource.getSharedResource();
            if (sharedResource.shouldTryAutoUpdate()) {
                shouldTryUpdate = true;
                break;
            }
        }
        return shouldTryUpdate;
    }

    public Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection) {
        return getSharedResourcesInCollection(collection, true);
    }

    /**
     * Get all shared resources contained within a collection.
     * @param collection A collection that may or may not contain dynamic banners
     * @param includeDynamicBannerSharedResourcesInChildCollections true at the top level: collects from all dynamic
     *                                                              content and recurses into child collections
     * @return A set of shared resources
     */
    private Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection, boolean includeDynamicBannerSharedResourcesInChildCollections) {
        // A set, so a resource referenced by several elements or chunks is listed once.
        Set<UnversionedReference<SharedResource>> sharedResources = new HashSet<>();

        List<ISignalingPagedChunk> chunkList = collection.getChunks().getChunks();
        List<CollectionElement> collectionElements;
        ContentElement contentElement;
        for (ISignalingPagedChunk chunk : chunkList) {
            //clone elements so they are not consumed during the process
            collectionElements = chunk.getElementsClone();
            for (CollectionElement collectionElement : collectionElements) {
                contentElement = collectionElement.getContentElement();

                // If this content element is a dynamic banner, then we have our shared resource
                if ((!includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof DynamicBanner) ||
                        (includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof DynamicContent)) {
                    List<DynamicContentSharedResource> sharedResourceJoins = ((DynamicContent) contentElement).getSharedResources();
                    if (sharedResourceJoins != null) {
                        for (DynamicContentSharedResource sharedResourceJoin : sharedResourceJoins) {
                            sharedResources.add(sharedResourceJoin.getSharedResource());
                        }
                    }
                }

                // If this content element is a collection itself, we should recursively check for dynamic banners
                if(includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof Collection) {
                    Set<UnversionedReference<SharedResource>> subcollectionSharedResources = getSharedResourcesInCollection((Collection)contentElement, false);
                    for(UnversionedReference<SharedResource> subcollectionSharedResource : subcollectionSharedResources) {
                        sharedResources.add(subcollectionSharedResource);
                    }
                }
            }
        }
        return sharedResources;
    }

    /**
     * Returns null for a null manifest, for any resource wanting an update when allowUpdates is
     * set, or for any uninstalled resource. An empty map gives an empty list, not null.
     */
    public List<SharedResource> getInstalledSharedResources(ManifestJsonDescriptor manifestJson, Object blocker, boolean allowUpdates, PurgeManager purgeManager) {
        boolean dynamicContentHasAllSharedResources = true; // we assume this must be true until proven otherwise

        List<SharedResource> downloadedSharedResources = new ArrayList<>();
        if (manifestJson == null) {
            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Manifest json is null. Returning null list of shared resources.");
            return null;
        }

        SharedResource candidateSharedResource;
        for (DynamicContentSharedResource sharedResource : manifestJson.sharedResourcesMap.values()) {
            UnversionedReference<SharedResource> sharedResourceRef = sharedResource.getSharedResource();
            if (allowUpdates && sharedResourceRef.shouldTryAutoUpdate()) {
                // the shared resource is missing or should be updated, don't pursue this
                dynamicContentHasAllSharedResources = false;
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource should try updating. Returning null list of shared resources.");
                break;
            }

            // Without updates, an uninstalled latest version falls back to the current version,
            // but only if the current one is installed.
            candidateSharedResource = sharedResourceRef.getLatest();
            if (!allowUpdates && !candidateSharedResource.isInstalled() && sharedResourceRef.getCurrent().isInstalled()) {
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Latest shared resource version is not installed. Using current version instead");
                candidateSharedResource = sharedResourceRef.getCurrent();
            }

            // The blocker is registered before the install check. The failing resource is
            // therefore in the list and gets released below with the rest.
            purgeManager.registerPurgeBlocker(candidateSharedResource, blocker, false);
            downloadedSharedResources.add(candidateSharedResource);

            if (!candidateSharedResource.isInstalled()) {
                // The current shared resource is not installed, so don't pursue this one
                dynamicContentHasAllSharedResources = false;
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is not installed. Returning null list of shared resources.");
                break;
            }
        }

        if (dynamicContentHasAllSharedResources) {
            return downloadedSharedResources;
        } else {
            // release the purge blockers registered above
            for(SharedResource sr : downloadedSharedResources) {
                purgeManager.unregisterPurgeBlocker(sr, blocker, false, false);
            }
            return null;
        }
    }

    /**
     * @return if the content is the same and all the latest shared resources are in the current list
     */
    public boolean isUpToDate(DynamicContent latestDynamicContentToDisplay, List<SharedResource> latestSharedResources,
                              DynamicContent currentDynamicContentToDisplay, List<SharedResource> currentSharedResources) {

        // Reference comparison: an equal but distinct DynamicContent instance counts as changed.
        if (latestDynamicContentToDisplay != currentDynamicContentToDisplay) {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                    "Content is not up to date because current and latest version do not match.");
            return false;
        }

        // The size check plus the contains loop means every latest resource must appear in the
        // current list by equals.
        if (currentSharedResources.size() != latestSharedResources.size()) {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                    "Content is not up to date because the current shared resource size is %d and the latest size is %d.",
                    currentSharedResources.size(), latestSharedResources.size());
            return false;
        }

        for (SharedResource latestSharedResource : latestSharedResources) {
            if (!currentSharedResources.contains(latestSharedResource)) {
                DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                        "Content is not up to date because the current shared resource list does not contain the latest version of \"%s\"",
                        latestSharedResource.getEntityId());
                return false;
            }
        }

        return true;
    }
}
