package com.elretor.destinations.content.delegates;

/**
 * Additional lifecycle delegate interface for WebView related callbacks.
 */
public interface IHtmlLifecycle {
    /**
     * The contained WebView instance has loaded the current URL.
     */
    void onPageFinished();
}
