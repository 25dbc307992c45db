/*
 * A hyperlink overlay holding the target URI and its description. It keeps up-state and down-state
 * images, each as both a URI and a raw source string. Two flags, both off by default, control
 * navigation confirmation and opening the link in the application.
 */
package com.elretor.destinations.articlemodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay
{
    public Uri uri;    
    public String uriDescription;
    public Uri upStateAssetUri;
    public String upStateAssetSource;
    public Uri downStateAssetUri;
    public String downStateAssetSource;
    public boolean requestNavigationConfirmation = false;
    public boolean openInApplication = false;
    public HyperlinkOverlay(String id) 
    {
        super(id);
    }
}
