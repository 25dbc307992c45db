package com.elretor.destinations.operation.download;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.articlemodel.parser.ManifestJsonReader;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.ArticleSharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.DynamicBannerSharedResource;
import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.model.vo.ManifestJsonDescriptor;
import com.elretor.destinations.model.vo.Resource;
import com.elretor.destinations.model.vo.SharedResourceDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * Task that handles parsing the manifest json file mapping all the shared resources for dynamic content.
 */
public class ManifestJsonParseOperation extends Operation<OperationProgress> {

    /**
     * Collection whose entitlements are sent with every shared resource request made by this
     * operation.
     */
    private final CollectionElement _collectionElement;

    private final DynamicContent _dynamicContent;

    private final FileUtils _fileUtils;

    private final StreamFactory _streamFactory;

    private final ManifestJsonReader _manifestJsonReader;

    @Inject
    EntitlementHelper _entitlementHelper;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    PurgeManager _purgeManager;

    @Inject
    SettingsService _settingsService;

    @Inject
    SharedResourceUtils _sharedResourceUtils;

    /**
     * Constructs a new ManifestJsonParseOperation.
     *
     * @param collectionElement The {@link CollectionElement} wrapping the content
     * @param dynamicContent    The dynamic content to download manifest.json mapped shared resources for.
     * @param fileUtils         the file utils to use
     * @param streamFactory     The stream factory to use
     * @param manifestJsonReader      The manifestJsonReader to use
     */
    public ManifestJsonParseOperation(CollectionElement collectionElement,
            DynamicContent dynamicContent,
            FileUtils fileUtils,
            StreamFactory streamFactory,
            ManifestJsonReader manifestJsonReader) {
        super(false);

        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable {
        // Local root of the content. manifest.json is read from directly under it only when no
        // parsed descriptor is stored yet.
        String dynamicContentLocalStorageRoot = _dynamicContent.getRoot().getAbsolutePath();

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for dynamicContent %s at path %s",
                _dynamicContent.getId(), dynamicContentLocalStorageRoot);

        ManifestJsonDescriptor manifestJsonDescriptor;

        // The file is parsed only when the content has no stored descriptor. The result is
        // attached to the content at the end, so later runs reuse it.
        if (_dynamicContent.getManifestJson() == null) {
            File manifestJsonFile = _fileUtils.createFile(dynamicContentLocalStorageRoot +
                    File.separatorChar + "manifest.json");

            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
        } else {
            //manifest.json contents are already parsed and stored in DB
            manifestJsonDescriptor = _dynamicContent.getManifestJson();
        }

        //check to see if we can update since we're going to have to make network
        //calls to get and update shared resources
        boolean canUpdate = _networkUtils.isOnline();

        // Existing joins for this content. They are searched twice: by symbolic link path before
        // the fetch, and by shared resource entity id after it. This keeps one resource from being
        // joined twice.
        List<DynamicContentSharedResource> dynamicContentSharedResources = _dynamicContent.getSharedResources();
        for (Resource resource : manifestJsonDescriptor.sharedResources) {
            // A resource not yet in the map is matched against existing joins by symbolic link
            // path. A match counts as already processed.
            if (!manifestJsonDescriptor.sharedResourcesMap.containsKey(resource)) {

                // new resource found to add to descriptor
                // check if it exist in current _dynamicContentSharedResources
                // search for content shared resource by resource
                File symlinkFile = _sharedResourceUtils.createSymbolicLinkFrom(resource);
                for (DynamicContentSharedResource contentSharedResource : dynamicContentSharedResources) {
                    if (symlinkFile.equals(contentSharedResource.getSymbolicLinkFrom())) {
                        // Mark shared resource found in db as processed
                        manifestJsonDescriptor.sharedResourcesMap.put(resource, contentSharedResource);
                        // The first join with the same link path wins, and any later one is
                        // ignored.
                        break;
                    }

                }
            }

            // The resource will be found in the database if it's already processed and saved
            // or if the resource was found during the above loop
            UnversionedReference<SharedResource> sharedResourceReference =
                    manifestJsonDescriptor.sharedResourcesMap.containsKey(resource) ?
                            manifestJsonDescriptor.sharedResourcesMap.get(resource).getSharedResource() :
                            null;

            // A null reference means nothing is stored for this resource yet. Such a resource is
            // always fetched, whether or not the device is online.
            if (sharedResourceReference != null) {
                //we already have the shared resource

                if (!sharedResourceReference.shouldTryAutoUpdate()) {
                    // don't update, we can continue
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource does not need an update: %s",
                            sharedResourceReference.getEntityId());
                    // Resources that need no update make no network call.
                    continue;
                } else {
                    // Check if online before updating
                    // If not online, continue
                    if (!canUpdate) {
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                                "Shared resource needs to be updated. However, we're not online and will use the cached version. %s",
                                sharedResourceReference.getEntityId());
                        // When offline, the cached version is kept and the rest of the manifest is
                        // still processed.
                        continue;
                    }
                    // online: we can continue
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                            "We're online and the shared resource needs updating. Attempting update. %s",
                            sharedResourceReference.getEntityId());
                }
            }

            // The manifest href becomes a full delivery URL. The response is a small JSON symlink
            // document, not the resource content.
            String sharedResourceHrefUrl = _settingsService.createDeliveryUrl(resource.href);

            EntitlementHelper.TokenResponse sharedResourceResponse = _entitlementHelper.performBasicHttpRequest(sharedResourceHrefUrl,
                    _dynamicContent, _collectionElement.getCollection());

            // Closed in the outer finally on every path, including the continue inside the
            // synchronized block.
            ResponseBody responseBody = sharedResourceResponse.response.body();

            try {
                if (!sharedResourceResponse.response.isSuccessful()) {
                    // A failed response aborts the whole operation. Resources handled earlier in
                    // the loop stay persisted.
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response",
                            null, sharedResourceResponse.requestUrl, sharedResourceResponse.response.code());
                }

                // the response is a json file, so parse and save it
                SharedResourceDescriptor descriptor = new SharedResourceDescriptor();

                ObjectMapper mapper = new ObjectMapper();
                // The symlink document must contain "href". "latest" may be absent.
                JsonNode contentNode = mapper.readTree(responseBody.byteStream());

                // the symlink file will only have latest if the content has been updated
                final String linkHref = contentNode.get("href").asText();
                final JsonNode latestNode = contentNode.get("latest");
                final String latestHref = latestNode == null ? null : latestNode.asText();

                // symlinks: self href is based on response, Last-Modified and latest version will be made additional GET call.
                if (latestHref == null) {
                    // We have no latest, so use the link href as the self href
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                            "Symlink file was missing the latest link. This can happen for content that has never been updated. %s", linkHref);
                    // Without "latest", the link href serves as both self href and entity id, and
                    // the modification time is stored as the literal "unknown".
                    descriptor.selfHref = linkHref;
                    descriptor.entityId = linkHref;
                    descriptor.lastModified = "unknown";
                } else {
                    // We have a latest href, so set it as the entity id and `latest` link
                    descriptor.entityId = latestHref;
                    // With "latest", the latest href becomes the entity id, and a second request
                    // to it supplies the Last-Modified and Link headers.
                    descriptor.links = new HashMap<>();
                    LinkDescriptor latest = new LinkDescriptor();

                    latest.href = latestHref;
                    latest.name = "latest";

                    // The "latestVersion" key is read back below when the shared resource has no
                    // latest href yet.
                    descriptor.links.put("latestVersion", latest);

                    String manifestJsonUrl = _settingsService.createDeliveryUrl(latestHref);

                    EntitlementHelper.TokenResponse response =
                            _entitlementHelper.performBasicHttpRequest(manifestJsonUrl, _dynamicContent, _collectionElement.getCollection());

                    try {
                        if (!response.response.isSuccessful()) {
                            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, response.requestUrl,
                                    response.response.code());
                        }

                        // Null when the header is absent. A null value then counts as a change
                        // below.
                        String lastModifiedString = response.response.header("Last-Modified", null);
                        descriptor.lastModified = lastModifiedString;

                        String linkHeader = response.response.header("Link", null);
                        int indexOfManifestJson = linkHeader.lastIndexOf("manifest.json");
                        descriptor.selfHref = linkHeader.substring(1, indexOfManifestJson);
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource lastModified:%s, href:%s, latest:%s, Link:%s, selfHref:%s",
                                descriptor.lastModified, linkHref, latestHref, linkHeader, descriptor.selfHref);
                    } finally {
                        // Only the second response is closed here. The first response body is
                        // closed by the outer finally.
                        ResponseBody body = response.response.body();
                        if (body != null) {
                            body.close();
                        }
                    }
                }
                // Set before getOrCreateSharedResource, so the descriptor passed in carries the
                // publication id.
                descriptor.publicationId = _dynamicContent.getPublication().getEntityId();

                SharedResource versionedSharedResource = _entityFactory.getOrCreateSharedResource(descriptor);

                String stashedLastModifiedString = versionedSharedResource.getLastModified();
                // Any difference overwrites the stored value, including a new value of null or
                // "unknown".
                if (stashedLastModifiedString == null || !stashedLastModifiedString.equals(descriptor.lastModified)) {
                    //newer shared resource, so update last modified
                    versionedSharedResource.setLastModified(descriptor.lastModified);
                }

                //update the latest url
                String existingLatestVersion = versionedSharedResource.getLatestVersionHref();
                // An existing latest href is never replaced here. Only the first one seen is
                // recorded.
                if (existingLatestVersion == null) {
                    // Symlinks: latest version should already be set in the descriptor, so update.
                    if (descriptor.links != null && descriptor.links.containsKey("latestVersion")) {
                        versionedSharedResource.setLatestVersionHref(descriptor.links.get("latestVersion").href);
                    }
                }

                versionedSharedResource.persist();

                // Only references that existed before this run are repointed and have auto-update
                // cleared. New references are created inside the lock below.
                if (sharedResourceReference != null) {
                    //update the reference to the latest version
                    sharedResourceReference.setLatest(versionedSharedResource);
                    sharedResourceReference.setTryAutoUpdate(false);
                    sharedResourceReference.persist();
                }

                // Article joins and banner joins are guarded by separate locks.
                Object databaseLock = null;
                if (_dynamicContent instanceof Article) {
                    databaseLock = ArticleSharedResource.DATABASE_LOCK;
                } else if (_dynamicContent instanceof DynamicBanner) {
                    databaseLock = DynamicBannerSharedResource.DATABASE_LOCK;
                } else {
                    // This is reached after the shared resource is persisted but before any join
                    // is created.
                    throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
                }
                synchronized (databaseLock) {
                    // we may need to do another check if the latest version is referenced elsewhere
                    for (DynamicContentSharedResource contentSharedResource : dynamicContentSharedResources) {
                        // Matching by entity id catches a join that points at the same version
                        // under a different link path. There is no break, so the last match wins.
                        if (versionedSharedResource.getEntityId().equals(contentSharedResource.getSharedResource().getEntityId())) {
                            // Shared Resource found to be used in dynamic content shared resources map
                            // Mark shared resource found in db as processed
                            manifestJsonDescriptor.sharedResourcesMap.put(resource, contentSharedResource);
                        }
                    }

                    // The continue releases the lock and still runs the outer finally.
                    if (manifestJsonDescriptor.sharedResourcesMap.containsKey(resource)) {
                        // Already referenced. No need to create DynamicContentSharedResource joins.
                        continue;
                    }

                    // For a new resource, the unversioned reference keyed by the version's entity
                    // id is looked up or created, then pointed at that version.
                    if (sharedResourceReference == null) {
                        //get or create the reference to the latest version
                        sharedResourceReference = _entityFactory.getOrCreateUnversionedReference(versionedSharedResource.getEntityId(),
                                versionedSharedResource);
                        sharedResourceReference.setLatest(versionedSharedResource);
                    }

                    DynamicContentSharedResource dynamicContentSharedResource = null;
                    if (_dynamicContent instanceof Article) {
                        dynamicContentSharedResource = _entityFactory.createArticleSharedResource((Article) _dynamicContent, resource,
                                sharedResourceReference);
                    } else if (_dynamicContent instanceof DynamicBanner) {
                        dynamicContentSharedResource = _entityFactory.createDynamicBannerSharedResource((DynamicBanner) _dynamicContent, resource,
                                sharedResourceReference);
                    } else {
                        throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
                    }

                    // Persisted while the lock is held, so the existence check and the creation of
                    // the join happen together.
                    dynamicContentSharedResource.persist();
                    manifestJsonDescriptor.sharedResourcesMap.put(resource, dynamicContentSharedResource);
                }
            } finally {
                if (responseBody != null) {
                    responseBody.close();
                }
            }
        }


        // A descriptor that is already stored is not replaced.
        if (_dynamicContent.getManifestJson() == null) {
            _dynamicContent.setManifestJson(manifestJsonDescriptor);
        }

        //update the purge blockers for the shared resources of this content
        _purgeManager.updateSharedResourcePurgeBlockers(_dynamicContent);

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for dynamicContent %s at path %s",
                _dynamicContent.getId(), dynamicContentLocalStorageRoot);
    }

    @Override
    public String getThreadDescription() {
        // Threads are labelled with the content id.
        return _dynamicContent.getId();
    }
}
