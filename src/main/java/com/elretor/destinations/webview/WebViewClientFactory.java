/*
 * Singleton factory that the object graph supplies through its @Inject constructor. Each call to
 * createInAppBrowserClient passes the dynamic content and shared-resource map to a new
 * InAppBrowserClient.
 */
package com.elretor.destinations.webview;

import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory {

	@Inject
	public WebViewClientFactory() {
	}

	public InAppBrowserClient createInAppBrowserClient(DynamicContent dc, Map<String, SharedResource> sharedResources) {
		return new InAppBrowserClient(dc, sharedResources);
	}

}
