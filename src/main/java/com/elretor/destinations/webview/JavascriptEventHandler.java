package com.elretor.destinations.webview;

public interface JavascriptEventHandler {
    /**
     * Touch event reported by the web content, with scroll position, deltas and
     * whether the web content consumed it.
     */
    void onJSEvent( String eventType, final int delta_x, final int delta_y,  final int totalDeltaX, final int totalDeltaY, final boolean consumed);
    boolean canScroll(int x,  int y,  int dx,  int dy);
}
