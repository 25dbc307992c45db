/*
 * A Dagger binding that supplies ContentLifecycleDelegateFactory instances on request.
 */
package com.elretor.destinations.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {
  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    // Passes the provide key, the members key, the singleton flag set to true and the owning class
    // to the Dagger Binding.
    super("com.elretor.destinations.content.delegates.ContentLifecycleDelegateFactory", "members/com.elretor.destinations.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  @Override
  public ContentLifecycleDelegateFactory get() {
    // The factory has no dependencies, so a plain no-argument construction is all the binding
    // does.
    ContentLifecycleDelegateFactory result = new ContentLifecycleDelegateFactory();
    return result;
  }
}
