package com.elretor.destinations.webview;

/**
 * Indicates whether touch events have been consumed by the web content or passed
 * on to the parent view.
 */
public enum GestureTarget {
    WEBVIEW, // Target the underlying web view.
    CENTRAL, // Target the central gesture detector in the viewer.
    UNKNOWN  // The target hasn't been determined yet.
}
