package com.elretor.destinations.utils;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * A dps storage location that represents an internal filesystem partition, mounted sd card, or usb storage device.
 */
public class StorageLocation {

    /**
     * Filled by member injection, which the constructors trigger themselves.
     */
    @Inject
    FileUtils _fileUtils;

    @Inject
    StorageUtils _storageUtils;

    private String _volumeId;
    private Long _totalBytes;
    private final File _file;
    private final boolean _isInternal;

    /**
     * Constructor
     * Initializes volume id from .volumeid file stored within root folder.
     * If .volumeid does not exist it is generated.
     *
     * @param base the root folder of the storage location
     * @throws IOException
     */
    StorageLocation(File base) throws IOException {
        _volumeId = null;
        _totalBytes = null;
        // Injection has to come first, because _fileUtils is used below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Store file reference
        if (base == null) {
            throw new NullPointerException("file must not be null");
        }
        _file = base;
        // Only the app's external files dir counts as internal. It gets the fixed id "internal"
        // and no marker files.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        // Create dirs if needed
        _fileUtils.ensureDirExists(_file, FileUtils.DirectoryLocation.DATA);

        if (!_isInternal) {
            // Get or create volume id
            File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
            // An existing file that is empty or unreadable is treated as missing, and a new id is
            // written over it.
            boolean created = volumeIdFile.exists();
            if (created) {
                try {
                    final String readVolumeId = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
                    if (readVolumeId == null) {
                        created = false;
                    } else {
                        _volumeId = readVolumeId;
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    created = false;
                }
            }
            if (!created) {
                final String newVolumeId = UUID.randomUUID().toString();
                try {
                    _fileUtils.write(newVolumeId.getBytes(Charsets.UTF_8), volumeIdFile);
                    _volumeId = newVolumeId;
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    // A location without a persisted volume id can't be created, so the write
                    // failure propagates.
                    throw e;
                }
            }

            // Create .nomedia file
            File noMediaFile = _fileUtils.createFile(_file, ".nomedia");
            if (!noMediaFile.exists()) {
                try {
                    _fileUtils.touch(noMediaFile);
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        }
        else { // internal storage uses a fixed volume id instead of a .volumeid file
            _volumeId = "internal";
        }
    }

    /**
     * Constructor
     *
     * @param volumeId the volume id
     * @param capacity the volume capacity (this is for reading capacity from saved storage locations when file system calls can't be made)
     */
    StorageLocation(String volumeId, long capacity) {
        _file = null;
        _volumeId = null;
        _totalBytes = null;
        _isInternal = false;

        MainApplication.getApplication().getApplicationGraph().inject(this);
        _volumeId = volumeId;
        _totalBytes = capacity;
    }


    /**
     * @return Whether or not the storage location is writable
     */
    public boolean canWrite() {
        return _fileUtils.canWriteCompat(_file);
    }

    /**
     * @return Volume id
     */
    public String getVolumeId() {
        return _volumeId;
    }

    /**
     * @return Returns the size in bytes of this storage location
     */
    public long getTotalBytes() {
        // Computed once and cached. A location without a file reports 0.
        if (_totalBytes == null) {
            _totalBytes = _file == null ? 0 : _file.getTotalSpace();
        }
        return _totalBytes;
    }

    /**
     * @return Returns the free space in bytes of this storage location
     */
    public long getFreeBytes() {
        return _file == null ? 0 : _file.getUsableSpace();
    }

    /**
     * @return Whether path represents internal storage
     */
    public boolean isInternal() {
        return _isInternal;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. Two file-less locations are equal exactly when their
        // volume ids match.
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof StorageLocation) {
            StorageLocation that = (StorageLocation) object;

            return Objects.equal(this._file, that._file) && Objects.equal(this._volumeId, that._volumeId);
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("file", _file)
                .add("volumedId", _volumeId)
                .toString();
    }

}
