/*
 * Deletes a collection's downloaded files as a cancelable, state-changing operation. doWork marks
 * the collection PURGE_IN_PROGRESS and persists it, deletes the temporary root and then the main
 * root through the injected FileUtils, and records NOTHING on success or DOWNLOAD_INITIATED on an
 * Exception, persisting in either case. The bytes counted by the two deletions are kept for
 * getBytesPurged, and _fileUtils must be injected before doWork runs.
 */
package com.elretor.destinations.operation.purge;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Operation that purges a collection
 */
public class CollectionPurgeOperation extends AbstractPurgeOperation {

    private final FilteredCollection _collection;
    /**
     * Holds temp-root bytes plus root bytes, e.g. 100 + 400 = 500; a missing or null root adds
     * nothing, and after a failure it keeps whatever was counted before the exception.
     */
    private long _bytesPurged = 0;

    @Inject
    FileUtils _fileUtils;

    public CollectionPurgeOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
    }

    @Override
    Purgeable getPurgeable() {
        return _collection;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());
        checkForInterruption();
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS);
        // Persisted before any file is deleted, so the in-progress state is already stored if
        // deletion stops partway.
        _collection.persist();

        try {
            File tmpRoot = _collection.getTempRoot();
            if (tmpRoot != null && tmpRoot.exists()) {
                _bytesPurged = _fileUtils.recursiveDelete(tmpRoot, null);
            }
            checkForInterruption();
            File root = _collection.getRoot();
            if (root != null && root.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(root, null);
            }
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.NOTHING);
        } catch (Exception ex) {
            // If anything went wrong while purging, treat the collection as if its download
            // had only been initiated
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
            throw ex;
        } finally {
            _collection.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _collection.getId();
    }
}
