/*
 * Runs up to four steps for one dynamic content item in a fixed order: download its manifest JSON,
 * parse it, download any shared resources not yet installed, and record the shared resources on
 * the content. getItems returns these steps as OperationListItems, and each decides through
 * needsToPerformOperation whether it runs. Side loaded content skips all four steps, and prefetch
 * runs skip the last two. The download step's check also fills the two resource lists and
 * registers a purge blocker for each chosen resource. triggerCompletion releases those blockers
 * when the list finishes, whether or not completion succeeds.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.exceptions.OperationException;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * An {@link OperationList} that is used to coordinate (and execute if needed) manifest parsing and shared resource download operations, registering in the process
 * purge blockers for the shared resources in use.
 */
public class SharedResourcesDownloadOperationList extends OperationList
{
	@Inject
	OperationFactory _operationFactory;
	@Inject
	PurgeManager _purgeManager;
	@Inject
	SharedResourceUtils _sharedResourceUtils;
	@Inject
	NetworkUtils _networkUtils;

	/**
	 * Holds every resource chosen by the download check, installed or not. Its lock also guards
	 * the list below, and triggerCompletion walks it to release the purge blockers.
	 */
	private final List<SharedResource> _sharedResources = new ArrayList<SharedResource>();
	/**
	 * Holds only the chosen resources that are not installed; this list object is what the
	 * download bucket receives.
	 */
	private final List<SharedResource> _sharedResourcesToDownload = new ArrayList<SharedResource>();
	private final CollectionElement _collectionElement;
	private final DynamicContent _dynamicContent;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
	private final boolean _isPrefetch;

	public SharedResourcesDownloadOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean isPrefetch)
	{
		_collectionElement = collectionElement;
		_dynamicContent = dynamicContent;
		_progressListener = progressListener;
		_isPrefetch = isPrefetch;
	}

	@Override
	protected OperationListItem[] getItems()
	{
		OperationListItem manifestJsonDownload = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Downloads only while the content's shared resource objects part is not marked
				// downloaded.
				return !_dynamicContent.isSideloaded() && !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation op = _operationFactory.createManifestJsonDownloadOperation(_dynamicContent, _collectionElement.getCollection());
				op.start();
				return op;
			}
		};

		OperationListItem manifestJsonParse = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				if (_dynamicContent.isSideloaded())
				{
					// Return false to avoid trying to fetch manifest json and resources for side loaded content.
					return false;
				}

				// Example: a parsed manifest that lists 3 shared resources while the content
				// reports 4 forces a parse. When the sizes match, the decision falls to
				// shouldTrySharedResourceUpdate.
				if (_dynamicContent.getManifestJson() == null || _dynamicContent.getManifestJson().sharedResourcesMap.size() != _dynamicContent.getSharedResources().size())
				{
					// Manifest json hasn't been parsed or its shared resources don't match the content's ones, so it has to be parsed.
					return true;
				}

				return _sharedResourceUtils.shouldTrySharedResourceUpdate(_dynamicContent);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException
			{
				Operation op = _dynamicContent.getOrCreateManifestJsonParseOperation(_collectionElement);
				op.resume();
				return op;
			}
		};

		OperationListItem sharedResourceDownloads = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				if (_dynamicContent.isSideloaded())
				{
					// Return false to avoid trying to fetch resources for side loaded content.
					return false;
				}

				if (_isPrefetch)
				{
					// We don't prefetch shared resources.
					return false;
				}

				// Network state is read once before the loop, so every resource in this pass sees
				// the same online value.
				boolean online = _networkUtils.isOnline();
				synchronized (_sharedResources)
				{
					// Reads the manifest set up by the earlier steps, so this check expects
					// getManifestJson to return a non-null value by now.
					for (DynamicContentSharedResource contentSharedResource : _dynamicContent.getManifestJson().sharedResourcesMap.values())
					{
						UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();

						SharedResource current = reference.getCurrent();
						SharedResource resourceToDownload = reference.getLatest();
						// Example: offline, with the latest version not installed and the current
						// version installed, the current one is chosen and nothing is queued. If
						// the current version were also missing, the latest stays chosen and is
						// queued even offline.
						if (!online && !resourceToDownload.isInstalled() && current.isInstalled())
						{
							// Offline and the latest version isn't installed: fall back to the installed current version.
							resourceToDownload = current;
						}

						// A blocker is registered for every chosen resource, installed or not, so
						// none of them is purged while this list runs; triggerCompletion removes
						// the same set.
						_purgeManager.registerPurgeBlocker(resourceToDownload, SharedResourcesDownloadOperationList.this, false);

						if (!resourceToDownload.isInstalled())
						{
							_sharedResourcesToDownload.add(resourceToDownload);
						}
						_sharedResources.add(resourceToDownload);
					}

					// The step runs only if at least one chosen resource is missing.
					return !_sharedResourcesToDownload.isEmpty();
				}
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException
			{
				// The list object itself is passed, so the bucket iterates the resources collected
				// by the check above.
				Operation op = _operationFactory.createSharedResourcesDownloadOperationBucket(_collectionElement.getCollection(), _dynamicContent, _sharedResourcesToDownload,
						_progressListener);
				op.start();
				return op;
			}
		};

		OperationListItem setSharedResources = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				if (_dynamicContent.isSideloaded())
				{
					// Return false to avoid trying to fetch resources for side loaded content.
					return false;
				}

				if (_isPrefetch)
				{
					// We don't prefetch shared resources.
					return false;
				}

				// Runs only while the shared resource objects part is not yet marked downloaded.
				return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation op = _operationFactory.createSetSharedResourcesOperation(_dynamicContent);
				op.start();
				return op;
			}
		};

		return new OperationListItem[] { manifestJsonDownload, manifestJsonParse, sharedResourceDownloads, setSharedResources };
	}

	/**
	 * Returns the internal list itself, not a copy; it stays empty until the download step's check
	 * has run.
	 */
	public List<SharedResource> getSharedResources()
	{
		synchronized (_sharedResources)
		{
			return _sharedResources;
		}
	}

	@Override
	protected void triggerCompletion() throws OperationException
	{
		try
		{
			// The finally block releases the purge blockers even if the superclass completion
			// throws.
			super.triggerCompletion();
		}
		finally
		{
			synchronized (_sharedResources)
			{
				for (SharedResource sharedResource : _sharedResources)
				{
					_purgeManager.unregisterPurgeBlocker(sharedResource, SharedResourcesDownloadOperationList.this, false, false);
				}
			}
		}
	}

	@Override
	public String getThreadDescription()
	{
		// Uses the dynamic content id, the same value as the bucket built for this content.
		return _dynamicContent.getId();
	}
}
