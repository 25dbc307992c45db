package com.elretor.destinations.collectionview.pinning;

/**
 * Overall pin download state: idle, paused, active or finished.
 */
public enum PinProgressState {
    /**
     * No downloads in progress.
     */
    NONE,
    /**
     * Downloads paused.
     */
    DOWNLOAD_PAUSED,
    /**
     * Download in progress.
     */
    DOWNLOAD_ACTIVE,
    /**
     * Download completed.
     */
    DOWNLOAD_COMPLETE
}
