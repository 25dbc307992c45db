/*
 * Removes the on-disk files of a DynamicContent item in a fixed sequence: set PURGE_IN_PROGRESS
 * and persist, delete the temporary root, check for interruption, delete the main root, then set
 * NOTHING. Any Exception sets DOWNLOAD_INITIATED and is rethrown, and the finally block persists
 * the resulting state either way. DynamicContent.setDownloaded also receives this operation
 * alongside _key.
 */
package com.elretor.destinations.operation.purge;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class DynamicContentPurgeOperation extends AbstractPurgeOperation {

    private final DynamicContent _dynamicContent;
    private long _bytesPurged = 0;

    @Inject
    FileUtils _fileUtils;

    public DynamicContentPurgeOperation(DynamicContent dynamicContent) {
        super(true);
        _dynamicContent = dynamicContent;
    }

    @Override
    Purgeable getPurgeable() {
        return _dynamicContent;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of %s: %s",
            _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());

        // Comes before any state change, so an exception raised by this check leaves the stored
        // download state untouched.
        checkForInterruption();
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PURGE_IN_PROGRESS);
        _dynamicContent.persist();

        try {
            File tmpRoot = _dynamicContent.getTempRoot();
            if (tmpRoot != null && tmpRoot.exists()) {
                // Assignment rather than +=, so the count starts from the temp root; if that root
                // is absent the count stays at its initial 0 before the main root's bytes are
                // added.
                _bytesPurged = _fileUtils.recursiveDelete(tmpRoot, null);
            }

            checkForInterruption();
            File root = _dynamicContent.getRoot();
            if (root != null && root.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(root, null);
            }
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.NOTHING);
        } catch (Exception ex) {
            // If anything went wrong while purging, treat the content as if its download
            // had only been initiated
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
            throw ex;
        } finally {
            // Runs on success, after a caught Exception, and also on an Error, which the catch
            // does not handle, so PURGE_IN_PROGRESS is what gets persisted in that last case.
            _dynamicContent.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of %s: %s",
            _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of %s: %s",
            _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
