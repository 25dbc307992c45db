/*
 * Purges a shared resource's files: it stores PURGE_IN_PROGRESS, deletes the temporary root and
 * then the main root with FileUtils, and stores NOTHING once both deletions finish. An Exception
 * moves the state back to DOWNLOAD_INITIATED before being rethrown, and the state is persisted
 * whichever way the try block ends. getBytesPurged reports the bytes deleted by doWork, and cancel
 * only logs before deferring to the Operation implementation.
 */
package com.elretor.destinations.operation.purge;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Operation that purges a shared resource
 */
public class SharedResourcePurgeOperation extends AbstractPurgeOperation {

    private final SharedResource _sharedResource;
    private long _bytesPurged = 0;

    @Inject
    FileUtils _fileUtils;

    public SharedResourcePurgeOperation(SharedResource sharedResource) {
        super(true);
        _sharedResource = sharedResource;
    }

    @Override
    Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());
        checkForInterruption();
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
        _sharedResource.persist();

        try {
            File tmpRoot = _sharedResource.getTempRoot();
            if (tmpRoot != null && tmpRoot.exists()) {
                _bytesPurged = _fileUtils.recursiveDelete(tmpRoot, null);
            }
            // Sits between the two deletions, giving one more interruption point after the
            // temporary files are gone and before the main root is touched.
            checkForInterruption();
            File root = _sharedResource.getRoot();
            if (root != null && root.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(root, null);
            }
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
        } catch (Exception ex) {
            // If anything went wrong while purging, treat the shared resource as if its download
            // had only been initiated
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
            // The exception is rethrown after the rollback state is set; the persist in finally
            // still runs before it propagates.
            throw ex;
        } finally {
            _sharedResource.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _sharedResource.getId();
    }
}
