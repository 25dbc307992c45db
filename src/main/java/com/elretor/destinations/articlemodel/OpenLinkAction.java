package com.elretor.destinations.articlemodel;

import android.net.Uri;

/**
 * The open link action occurs when an item is clicked and opens a URL in an external application.
 *
 */
public final class OpenLinkAction extends OverlayAction
{
	/**
	 * The Uri to open.
	 */
	public Uri uri = null;
	
	public boolean requestConfirmation = false;
	
	public boolean openInApp = false;

	/**
	 * Creates a new OpenLinkAction.
	 * @param uri the URI to open
	 * @param requestConfirmation whether to confirm this action from the user
	 * @param openInApp if set to true, the URL is opened in a card window and in system browser if set to false
	 */
	public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp)
	{
		// Values are stored as passed with no validation, so a null URI stays null. The field
		// defaults are always overwritten here.
		this.uri = uri;
		this.requestConfirmation = requestConfirmation;
		this.openInApp = openInApp;
	}
}
