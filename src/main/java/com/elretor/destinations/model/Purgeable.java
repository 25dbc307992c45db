package com.elretor.destinations.model;

import com.elretor.destinations.operation.OperationOwner;
import com.elretor.destinations.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;

/**
 * Contract for an item with on-disk storage tracked by last access time. Changing that time
 * requires a ModificationKey, and persist may throw SQLException.
 */
public interface Purgeable extends OperationOwner {

    /**
     * Gets the id of this item
     * @return  the id
     */
    public String getId();

    /**
     * Gets the file storage root for the item on disk cache.
     * @return  the root file
     */
    public File getRoot();

    /**
     * Gets the time indicating the last access time to item's local
     * storage root.
     * @return  the last accessed time
     */
    public long getLastAccessedTime();

    /**
     * Gets the path indicating the directory containing stored files
     */
    public String getLocalStorageId();

    /**
     * Updates the time indicating the last access time to item's
     * local storage root to the specified value.
     *
     * @param modificationKey  the key needed to set the accessed time
     * @param lastAccessedTime the last access time
     */
    public void setLastAccessedTime(ModificationKey modificationKey, long lastAccessedTime);

    /**
     * Persists this entity to DB
     */
    public void persist() throws SQLException;

}
