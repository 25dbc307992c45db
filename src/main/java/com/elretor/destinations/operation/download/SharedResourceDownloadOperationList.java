/*
 * Chains the three steps that bring a shared resource to a fully downloaded state: fetch its
 * manifest JSON, parse it, then download the files it lists. Each item checks the resource's own
 * state to decide whether its step still has to run. Each item submits by getting the operation
 * from the shared resource and resuming it. The array order is the step order, and the file
 * download reads the parsed manifest, so it must come after the parse.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList {
	private final Collection _collection;
	private final DynamicContent _dynamicContent;
	private final SharedResource _sharedResource;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

	public SharedResourceDownloadOperationList(Collection collection, DynamicContent dynamicContent, SharedResource sharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
		_collection = collection;
		_dynamicContent = dynamicContent;
		_sharedResource = sharedResource;
		_progressListener = progressListener;
	}

	@Override
	protected OperationList.OperationListItem[] getItems() {
		OperationList.OperationListItem jsonDownload = new OperationList.OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				// Skipped once the JSON part is flagged as downloaded, which
				// SharedResourceJsonDownloadOperation sets on success.
				return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(_collection, _dynamicContent);
				op.resume();
				return op;
			}
		};

		OperationList.OperationListItem jsonParse = new OperationList.OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				// Tests the in-memory manifest rather than a flag, so a resource without a loaded
				// manifest is parsed again even when the file is already on disk.
				return _sharedResource.getManifestJson() == null;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
				op.resume();
				return op;
			}
		};

		OperationList.OperationListItem primaryDownload = new OperationList.OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				// Skipped once SharedResourceDownloadOperation has flagged the JSON_RESOURCES part
				// on success.
				return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _sharedResource.getOrCreateSharedResourceDownloadOperation(_progressListener);
				op.resume();
				return op;
			}
		};

		// Order matters: download, then parse, then the file-list download.
		return new OperationList.OperationListItem[] { jsonDownload, jsonParse, primaryDownload };
	}
}
