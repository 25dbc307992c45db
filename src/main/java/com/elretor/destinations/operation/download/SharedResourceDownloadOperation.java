/*
 * Downloads every file listed in a shared resource's parsed manifest into its root, first reusing
 * matching files from other stored versions. startDownloads returns at once if the resource is
 * already installed. Otherwise, for each prior version whose JSON is downloaded, it blocks purging
 * of that version, builds an md5-keyed map of its resources and lets FileUtils copy matches. It
 * then queues every manifest resource in priority order through the parent class. _validResources,
 * filled as downloads are queued, lets getOperationProgress sum the expected byte lengths of
 * pending tasks, and success marks and persists the JSON_RESOURCES part.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.articlemodel.parser.ArticleReaderException;
import com.elretor.destinations.articlemodel.parser.ManifestJsonReader;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.downloadmanager.DpsDownloadManager;
import com.elretor.destinations.downloadmanager.DpsDownloadTask;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.vo.ManifestJsonDescriptor;
import com.elretor.destinations.model.vo.Resource;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.FileListDownloadProgress;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.inject.Inject;

public class SharedResourceDownloadOperation extends FileListDownloadOperation {
	/**
	 * Set by the members injector after construction rather than by the constructor, so it stays
	 * null until injection has run; startDownloads uses it.
	 */
	@Inject
	PurgeManager _purgeManager;

	private final SharedResource _sharedResource;
	private final String _sharedResourceId;
	private final ManifestJsonReader _manifestJsonReader;
	private final DatabaseUtils _databaseUtils;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	/**
	 * Maps each trimmed source path passed to a download to its manifest entry;
	 * getOperationProgress looks up lengths here by the source recorded for each task.
	 */
	private final Map<String, Resource> _validResources = new HashMap<String, Resource>();

	public SharedResourceDownloadOperation(SharedResource sharedResource, DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager, BackgroundExecutor executor, ThreadUtils threadUtils, SettingsService settingsService, DatabaseUtils databaseUtils, FileUtils fileUtils,
			StreamFactory streamFactory, ManifestJsonReader manifestJsonReader) throws IOException {
		super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), progressListener, downloadManager, threadUtils, executor, settingsService);
		// The cancel, pause and resume overrides below only add logging around the parent-class
		// calls.
		_isCancelable = false;
		_isPausable = false;

		_databaseUtils = databaseUtils;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
		_sharedResource = sharedResource;
		_sharedResourceId = sharedResource.getId();
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning download for shared resource: %s", _sharedResourceId);
		super.doWork();
	}

	@Override
	protected Purgeable getPurgeable() {
		return _sharedResource;
	}

	@Override
	protected void startDownloads() throws IOException, ArticleReaderException, SQLException {
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Initializing download for shared resource: %s", _sharedResourceId);
		// An installed resource needs nothing copied or queued.
		if(_sharedResource.isInstalled()) {
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is already installed. Returning immediately: %s", _sharedResourceId);
			return;
		}

		String sharedResourceRoot = _sharedResource.getManifestJsonHref();
		// Cutting at length minus one keeps the last character of the root href: with a root href
		// "res/" (length 4, trim 3), a resource href "res/a.png" gives source "/a.png".
		int hrefDestinationFrontTrim = sharedResourceRoot.length() - 1;
		// Requires the manifest to be parsed already; the operation list runs the parse step
		// before this one.
		Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();

		// Copy files from prior shared resource version
		List<SharedResource> priorSharedResources = _databaseUtils.getOtherVersionSharedResources(_sharedResource);
		// A null or empty list skips copying and goes straight to downloading.
		if(priorSharedResources != null && !priorSharedResources.isEmpty()) {
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Found %d prior versions of the shared resource to copy files from: %s", priorSharedResources.size(), _sharedResourceId);
			boolean wasFileCopied = false;
			for(SharedResource priorSharedResource : priorSharedResources) {
				// Blocks purging of the prior version while its files are read; the finally block
				// releases it whether or not copying throws.
				_purgeManager.registerPurgeBlocker(priorSharedResource, this, false);
				try {
					// Only versions with their JSON part downloaded are used as copy sources.
					if(priorSharedResource.isDownloaded(SharedResource.DownloadPart.JSON)) {
						DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Prior shared resource version %s has something downloaded. Checking for files to copy to new version. %s", priorSharedResource.getLocalStorageId(), _sharedResource.getLocalStorageId());
						ManifestJsonDescriptor priorDescriptor = priorSharedResource.getManifestJson();
						// A prior version whose manifest is not held in memory is parsed from
						// manifest.json under its root; this descriptor is used only here and is
						// not stored on that version.
						if(priorDescriptor == null) {
							String basePath = priorSharedResource.getRoot().getAbsolutePath();
							DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse of old version of shared resource \"%s\" at path \"%s\"", priorSharedResource.getId(), basePath);
							File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
							InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
							priorDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
						}

						// Keys by md5 so files match by content, not path; if two prior resources
						// share an md5, the one iterated last wins.
						HashMap<String, Resource> priorResourceMap = new HashMap<String, Resource>();
						for(Resource priorResource : priorDescriptor.resources.values()) {
							priorResourceMap.put(priorResource.md5, priorResource);
						}

						int hrefSourceFrontTrim = priorSharedResource.getManifestJsonHref().length() - 1;
						// The |= keeps the flag true once any prior version has copied something.
						wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(priorSharedResource, priorResourceMap, hrefSourceFrontTrim, _sharedResource, resources, hrefDestinationFrontTrim);
					}
				} catch (Exception e) {
					DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to copy files from shared resource \"%s\"", priorSharedResource.getId());
				} finally {
					_purgeManager.unregisterPurgeBlocker(priorSharedResource, this, false, false);
				}
			}

			// The stored size is recomputed only when copying has changed the files on disk.
			if(wasFileCopied) {
				_purgeManager.updatePurgeableSize(_sharedResource);
			}
		} else {
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Couldn't find any prior versions of the shared resource to copy files from: %s", _sharedResourceId);
		}

		// Polling uses Resource's natural ordering, so resources are queued in priority order
		// rather than manifest order.
		PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);
		for (Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll()) {
			String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);
			String source = resource.href.substring(hrefDestinationFrontTrim);

			// Recorded before the download starts, so progress lookups for this task can find the
			// resource.
			_validResources.put(source, resource);
			prepareAndStartDownload(sharedResourceUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), source, resource.md5, true, _sharedResource, null, false);
		}
	}

	@Override
	protected boolean shouldDownload(String source) {
		return true;
	}

	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Cancelling download for shared resource: %s", _sharedResourceId);
		return super.cancel();
	}

	@Override
	public boolean pause() {
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Pausing download for shared resource: %s", _sharedResourceId);
		return super.pause();
	}

	@Override
	public boolean resume() {
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Resuming download for shared resource: %s", _sharedResourceId);
		return super.resume();
	}

	@Override
	protected void onOperationSuccess() {
		// Marks only the JSON_RESOURCES part; if persisting fails, the error is logged and the
		// in-memory flag stays set.
		_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON_RESOURCES);
		try {
			_sharedResource.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist resources download flag for shared resource: %s", _sharedResourceId);
		}
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful download for shared resource: %s", _sharedResourceId);
	}

	@Override
	protected void onOperationFailure() {
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed download for shared resource: %s", _sharedResourceId);
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
		int maxProgress = 0;
		for (DpsDownloadTask task : pendingDownloads.values()) {
			String source = _taskToSourceMap.get(task);
			if(source == null) continue;

			Resource resource = _validResources.get(source);
			if(resource != null) {
				maxProgress += resource.length;
			} else {
				DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
			}
		}

		return new FileListDownloadProgress(maxProgress);
	}

	@Override
	public String getThreadDescription() {
		return _sharedResourceId;
	}
}
