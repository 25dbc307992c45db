/*
 * Fetches a shared resource's manifest.json from a delivery URL built from its manifest href,
 * stores it under the resource's roots, and flags the JSON part as downloaded. doWork builds the
 * URL before handing off to the parent class, so the field is set before startDownloads queues the
 * single download. No progress is reported: no listener is passed, getOperationProgress returns
 * null and updateProgress does nothing.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.downloadmanager.DpsDownloadManager;
import com.elretor.destinations.downloadmanager.DpsDownloadTask;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation {
	private final SharedResource _sharedResource;
	private final String _sharedResourceId;
	private final DynamicContent _dynamicContent;
	private final Collection _collection;

	/**
	 * Null until doWork runs.
	 */
	private String _sharedResourceJsonUrl = null;

	public SharedResourceJsonDownloadOperation(Collection collection, DynamicContent dynamicContent, SharedResource sharedResource, DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService) throws IOException {
		// The null progress listener matches the empty progress methods below.
		super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), null, downloadManager, threadUtils, executor, settingsService);
		_isCancelable = false;
		_isPausable = false;

		_collection = collection;
		_dynamicContent = dynamicContent;
		_sharedResource = sharedResource;
		_sharedResourceId = sharedResource.getId();
	}

	@Override
	protected Purgeable getPurgeable() {
		return _sharedResource;
	}

	@Override
	public void doWork() throws Throwable {
		// Must be set before super.doWork so that startDownloads has a URL to queue.
		_sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());
		super.doWork();
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
		return null;
	}

	@Override
	protected void updateProgress(OperationProgress progress) {
	}

	@Override
	protected boolean shouldDownload(String source) {
		// Accepts every source; this class adds no filtering of its own.
		return true;
	}

	@Override
	protected void startDownloads() throws Exception {
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);
		// Saves under the fixed name manifest.json, the path the parse operation reads. No md5 is
		// passed, and the dynamic content is passed where the file-list operation passes the
		// shared resource.
		prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), "manifest.json", null, true, _dynamicContent, null, false);
	}

	@Override
	protected void onOperationSuccess() {
		// Flags only the JSON part; if persisting fails, the error is logged and the in-memory
		// flag stays set.
		_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON);
		try {
			_sharedResource.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist json download flag for shared resource: %s", _sharedResourceId);
		}
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful json download for shared resource: %s", _sharedResourceId);
	}

	@Override
	protected void onOperationFailure() {
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed json download for shared resource: %s", _sharedResourceId);
	}
}
