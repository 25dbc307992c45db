/*
 * Dagger binding that injects the fields of a WebOverlayView. attach looks up a binding for
 * ContentLifecycleDelegateFactory and the members binding of DpsAbstractWebView, getDependencies
 * reports both, and injectMembers fills this class's field and then hands the object to the
 * superclass binding. attach must run before injectMembers, because both binding fields stay null
 * until then.
 */
package com.elretor.destinations.content.overlays.web;

import com.elretor.destinations.content.delegates.ContentLifecycleDelegateFactory;
import com.elretor.destinations.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding representing a field injection. Calling {@link #injectMembers}
 * will set the instance fields of the supplied {@code target} object to values
 * obtained from Dagger's object graph.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView>
        implements MembersInjector<WebOverlayView> {
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<DpsAbstractWebView> supertype;

    public WebOverlayView$$InjectAdapter() {
      // The "members/" key marks this as a field-injection binding, and NOT_SINGLETON means no
      // instance is cached.
      super(null, "members/com.elretor.destinations.content.overlays.web.WebOverlayView", NOT_SINGLETON,
            WebOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
      _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker
              .requestBinding(
                      "com.elretor.destinations.content.delegates.ContentLifecycleDelegateFactory",
                      WebOverlayView.class, getClass().getClassLoader());
      // Fields declared in DpsAbstractWebView are injected through this separate members binding.
      supertype = (Binding<DpsAbstractWebView>) linker.requestBinding(
              "members/com.elretor.destinations.webview.DpsAbstractWebView",
              WebOverlayView.class, getClass().getClassLoader(),
              false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Both are listed as member-injection dependencies, so the linker resolves them before
      // injection.
      injectMembersBindings.add(_contentLifecycleDelegateFactory);
      injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(WebOverlayView object) {
      object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
      // Inherited fields are filled by the superclass binding, after this class's own field.
      supertype.injectMembers(object);
    }
}
