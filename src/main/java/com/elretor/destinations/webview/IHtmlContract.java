package com.elretor.destinations.webview;

public interface IHtmlContract {
    /** @return true if viewer navigation should be permitted from touch events. */
    public boolean isViewerNavigationEnabled();
}
