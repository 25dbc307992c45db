/*
 * Dagger 1 provider for WebViewClientFactory. The true singleton flag lets the graph keep one
 * instance, and get builds it with the no-argument constructor because the class has no injected
 * members.
 */
package com.elretor.destinations.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {

	public WebViewClientFactory$$InjectAdapter() {
		super ("com.elretor.destinations.webview.WebViewClientFactory", "members/com.elretor.destinations.webview.WebViewClientFactory", true, WebViewClientFactory.class);
	}

	@Override
	public WebViewClientFactory get() {
		WebViewClientFactory result = new WebViewClientFactory();
		return result;
	}
}
