/*
 * Plain data holder for a named theme: keyed style descriptors, per-view string maps, and
 * visibility and pinch-zoom settings.
 */
package com.elretor.destinations.chrome;

import java.util.Map;

public class ChromeThemeDescriptor
{
	public String name;

	public Map<String, ChromeStyleDescriptor> styles;
	public Map<String, Map<String, String>> views;
	public Map<String, String> hudVisiblity;
	public String menuVisibility;
	public String signInVisibility;
	public Object pinchZoom;
}
