/*
 * Download task states. toString returns the display text rather than the constant name, and that
 * text appears in DpsDownloadTask's error logs.
 */
package com.elretor.destinations.downloadmanager;

public enum DpsDownloadTaskStatus {
    UNKNOWN("Unknown"),
    DOWNLOADING("Downloading"),
    PAUSED("Paused"),
    SUCCEEDED("Succeeded"),
    FAILED("Failed"),
    CANCELLED("Cancelled");

    private final String _text;

    DpsDownloadTaskStatus(String text) {
        this._text = text;
    }

    @Override
    public String toString() {
        return _text;
    }
}
