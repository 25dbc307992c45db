/*
 * Lists the styled chrome areas. Each constant carries a key string that toString returns instead
 * of the constant name; for example, TOAST_STYLE gives "toast".
 */
package com.elretor.destinations.chrome;

public enum ChromeViewType
{
	APP_STYLE("app"),
	NAVIGATION_BAR_STYLE("navigationBar"),
	ARTICLE("article"),
	STATUS_BAR_STYLE("statusBar"),
	SEARCH("search"),
	TOAST_STYLE("toast"),
	ACCOUNT("account"),
	SIGN_IN("signin"),
	PAYWALL_STYLE("paywall"),
	APP_MENU_STYLE("appMenu"),
	LOADING_STYLE("loading"),
	UPDATE_PILL_STYLE("updateAvailableButton"),
	SETTINGS("settings");

	private final String text;

	ChromeViewType(final String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
