package com.elretor.destinations.webview;

/**
 * Contract whose viewer navigation cannot be turned off; it registers no JavaScript interface.
 */
public class MigratedHtmlContract implements IHtmlContract {
    private final DpsSystemWebView _webView;

    public MigratedHtmlContract(DpsSystemWebView dpsAbstractWebView) {
        _webView = dpsAbstractWebView;
    }

    @Override
    public boolean isViewerNavigationEnabled() {
        // Viewer navigation is always enabled for migrated content.
        return true;
    }
}
