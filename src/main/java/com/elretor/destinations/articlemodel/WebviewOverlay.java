/*
 * A web view overlay for a URI. By default user interaction is on, while soft bottom, transparent
 * background, scaling content to fit, autostart and isTrustedContent are all off.
 */
package com.elretor.destinations.articlemodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
    public Uri uri;
    public boolean hasSoftBottom = false;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean useTransparentBackground = false;
    public boolean userInteractionEnabled = true;
    public boolean scaleContentToFit = false;
    public boolean isTrustedContent = false;

    public WebviewOverlay(String id) {
        super(id);
    }
}
