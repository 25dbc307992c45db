/*
 * Builds StorageLocation objects either from a root folder or from a saved volume id and capacity.
 */
package com.elretor.destinations.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {

    @Inject
    public StorageLocationFactory() {}

    /**
     * Returns null if the StorageLocation constructor throws IOException. A null file still throws
     * NullPointerException.
     */
    StorageLocation createStorageLocation(File file) {
        StorageLocation storageLocation = null;
        try {
            storageLocation = new StorageLocation(file);
        }
        catch (IOException e) {};
        return storageLocation;
    }

    StorageLocation createStorageLocation(String volumeId, long capacity) {
        return new StorageLocation(volumeId, capacity);
    }

}
