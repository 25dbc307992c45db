/*
 * Provides the singleton DpsPluginJSInterceptor by calling its no-argument constructor; it has no
 * dependencies to link and no fields to inject.
 */
package com.elretor.destinations.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DpsPluginJSInterceptor$$InjectAdapter extends Binding<DpsPluginJSInterceptor> implements Provider<DpsPluginJSInterceptor> {

  public DpsPluginJSInterceptor$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the interceptor's @Singleton
    // annotation.
    super("com.elretor.destinations.webview.DpsPluginJSInterceptor", "members/com.elretor.destinations.webview.DpsPluginJSInterceptor", true, DpsPluginJSInterceptor.class);
  }

  @Override
  public DpsPluginJSInterceptor get() {
    DpsPluginJSInterceptor result = new DpsPluginJSInterceptor();
    return result;
  }

}
