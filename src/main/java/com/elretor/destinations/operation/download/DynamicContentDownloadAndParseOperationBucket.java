/*
 * Groups two download steps for one piece of dynamic content in a collection. One runs the
 * content's own download-and-parse list; the other fetches the shared resources that its manifest
 * JSON refers to. OperationBucket asks each item whether work is needed and, if so, has it build
 * and start an operation through the OperationFactory. While the bucket runs, it holds purge
 * blockers on every shared resource in _sharedResources, which both the item check and the
 * work-done handler fill under that map's lock. triggerCompletion releases them all, and the
 * prefetch flag is passed to each factory call and also skips the shared-resource scan.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.ManifestJsonDescriptor;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.FileListDownloadProgress;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationBucket;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.exceptions.OperationException;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class DynamicContentDownloadAndParseOperationBucket extends OperationBucket {

    @Inject
    OperationFactory _operationFactory;

    @Inject
    PurgeManager _purgeManager;

    @Inject
    SharedResourceUtils _sharedResourceUtils;

    /**
     * Holds the shared resources this bucket blocks from purging, keyed by entity id. The map is
     * also the lock for every read or change of itself and for additions to _resourcesToDownload.
     */
    private final Map<String, SharedResource> _sharedResources = new HashMap<>();
    /**
     * Collects the manifest's shared resources that were not installed when checked. Within this
     * class, only whether the list is empty is used, and that decides whether the shared-resource
     * item runs.
     */
    private final List<SharedResource> _resourcesToDownload = new ArrayList<>();
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final boolean _isPrefetch;

    /* Lifecycle */

    public DynamicContentDownloadAndParseOperationBucket(final CollectionElement collectionElement,
                                                         final DynamicContent dynamicContent,
                                                         final boolean isPrefetch) {

        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        final OperationBucketItem downloadAndParse = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Runs when either stage is incomplete; for example, content that is installed but
                // not parsed still gets the full download-and-parse list.
                return (!_dynamicContent.isInstalled() || !_dynamicContent.isParsed());
            }

            @Override
            public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                final Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationList(_dynamicContent, _collectionElement, listener, _isPrefetch);
                op.start();
                return op;
            }
        };
        final OperationBucketItem sharedResourceDownloadAndParse = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Starts as true so that a manifest JSON needing an update always runs the
                // shared-resource list; only the branches below can turn it off.
                boolean needsUpdate = true;
                if (!_sharedResourceUtils.shouldUpdateManifestJson(_dynamicContent)) {
                    // On a prefetch with an up-to-date manifest the scan is skipped entirely, so
                    // no purge blockers are registered here.
                    if (_isPrefetch) {
                        needsUpdate = false;
                    } else {
                        synchronized (_sharedResources) {
                            // Get all shared resources from the ManifestJson
                            for (final DynamicContentSharedResource dynamicContentSharedResource : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
                                UnversionedReference<SharedResource> reference = dynamicContentSharedResource.getSharedResource();
                                final SharedResource sharedResource = reference.getLatest();
                                // Registering during the check blocks every listed resource,
                                // installed or not, until triggerCompletion unregisters everything
                                // left in _sharedResources.
                                _purgeManager.registerPurgeBlocker(sharedResource, DynamicContentDownloadAndParseOperationBucket.this, false);

                                if (!sharedResource.isInstalled()) {
                                    _resourcesToDownload.add(sharedResource);
                                }
                                _sharedResources.put(sharedResource.getEntityId(), sharedResource);
                            }
                        }
                        // Example: a manifest listing three resources, one of them not installed,
                        // leaves three map entries and one list entry, so the item runs. With all
                        // three installed, it returns false.
                        if (_resourcesToDownload.isEmpty()) {
                            needsUpdate = false;
                        }
                    }
                }
                return needsUpdate;
            }

            // Dispatched when the shared-resource list reports its work done. It moves both the
            // manifest references and this bucket's purge blockers onto the resource versions just
            // delivered.
            private final Signal.Handler<Operation<OperationProgress>> _workDoneHandler =
                    new Signal.Handler<Operation<OperationProgress>>() {
                        @Override
                        public void onDispatch(final Operation<OperationProgress> operation) {
                            // Update the references whose latest version is installed.
                            ManifestJsonDescriptor manifestJsonDescriptor = _dynamicContent.getManifestJson();
                            if (manifestJsonDescriptor != null) {
                                for (final DynamicContentSharedResource dynamicContentSharedResource : _dynamicContent.getManifestJson().sharedResourcesMap.values()) {
                                    final SharedResource latestSharedResource = dynamicContentSharedResource.getSharedResource().getLatest();
                                    // Only references whose latest version exists and is installed
                                    // are updated; any others keep their current version.
                                    if (latestSharedResource != null && latestSharedResource.isInstalled()) {
                                        dynamicContentSharedResource.getSharedResource().update(false);
                                    }
                                }
                            }

                            // Relies on the factory call below returning a
                            // SharedResourcesDownloadOperationList, since this handler is attached
                            // only there.
                            final List<SharedResource> sharedResources = ((SharedResourcesDownloadOperationList) operation).getSharedResources();
                            synchronized (_sharedResources) {
                                for (final SharedResource sharedResource : sharedResources) {
                                    final SharedResource previousSharedResource = _sharedResources.put(sharedResource.getEntityId(), sharedResource);
                                    _purgeManager.registerPurgeBlocker(sharedResource, DynamicContentDownloadAndParseOperationBucket.this, false);

                                    // The new resource is blocked before the old instance is
                                    // released, so an entity id is never left unprotected. When
                                    // put returns the same instance, its blocker stays in place.
                                    if (previousSharedResource != null && previousSharedResource != sharedResource) {
                                        _purgeManager.unregisterPurgeBlocker(previousSharedResource, DynamicContentDownloadAndParseOperationBucket.this, false, false);
                                    }
                                }
                            }
                        }
                    };

            @Override
            public Operation submitOperation(final FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                final OperationList op = _operationFactory.createDynamicContentSharedResourcesDownloadOperationList(_dynamicContent, _collectionElement, listener, _isPrefetch);
                // The handler is added before start so that it is already attached when the list
                // begins its work.
                op.getWorkDoneSignal().add(_workDoneHandler);
                op.start();
                return op;
            }
        };

        return new OperationBucketItem[]{downloadAndParse, sharedResourceDownloadAndParse};
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        return null;
    }

    @Override
    protected void onOperationSuccess() {
        // NOOP
    }

    @Override
    protected void onOperationFailure() {
        // NOOP
    }

    /**
     * Returns the live map rather than a copy. This class synchronizes on that same map object
     * wherever it reads or changes it.
     */
    public Map<String, SharedResource> getSharedResources() {
        synchronized (_sharedResources) {
            return _sharedResources;
        }
    }

    /**
     * The finally block releases every tracked purge blocker even when the superclass completion
     * throws.
     */
    @Override
    protected void triggerCompletion() throws OperationException {
        try {
            super.triggerCompletion();
        } finally {
            synchronized (_sharedResources) {
                for (final SharedResource sharedResource : _sharedResources.values()) {
                    _purgeManager.unregisterPurgeBlocker(sharedResource, DynamicContentDownloadAndParseOperationBucket.this, false, false);
                }
            }
        }
    }

    /**
     * Labels this bucket's work with the content's id.
     */
    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
