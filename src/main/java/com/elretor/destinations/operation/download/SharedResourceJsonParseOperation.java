/*
 * Reads manifest.json from a shared resource's root and stores the parsed descriptor on the
 * resource, so the file-list download can read its resource list. It does nothing when a
 * descriptor is already loaded, so running it again changes nothing.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.articlemodel.parser.ManifestJsonReader;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.vo.ManifestJsonDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress> {
	private final SharedResource _sharedResource;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final ManifestJsonReader _manifestJsonReader;

	public SharedResourceJsonParseOperation(SharedResource sharedResource,
											FileUtils fileUtils,
											StreamFactory streamFactory,
											ManifestJsonReader manifestJsonReader) {
		// The operation can be neither cancelled nor paused.
		super(true);
		_isCancelable = false;
		_isPausable = false;
		_sharedResource = sharedResource;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
	}

	@Override
	public void doWork() throws Throwable {
		// The null check skips parsing when another step has already loaded the manifest.
		if(_sharedResource.getManifestJson() == null) {
			String basePath = _sharedResource.getRoot().getAbsolutePath();
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
			// The file name must match the manifest.json name the JSON download saves under.
			File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
			InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
			ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);

			// Stores the descriptor together with this operation's key and the operation itself.
			_sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);

			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
		}
	}

	@Override
	public String getThreadDescription() {
		return _sharedResource.getId();
	}
}
