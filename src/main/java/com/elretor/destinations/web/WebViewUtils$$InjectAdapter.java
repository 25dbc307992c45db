/*
 * Dagger binding that supplies WebViewUtils from its no-argument constructor. The true flag
 * registers it as a singleton binding under both the provider key and the members key.
 */
package com.elretor.destinations.web;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {
  public WebViewUtils$$InjectAdapter() {
    super("com.elretor.destinations.web.WebViewUtils", "members/com.elretor.destinations.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override
  public WebViewUtils get() {
    WebViewUtils result = new WebViewUtils();
    return result;
  }
}
