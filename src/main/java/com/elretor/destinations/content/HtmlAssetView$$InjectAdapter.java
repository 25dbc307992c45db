/*
 * Supplies HtmlAssetView's three injected fields through Dagger 1 bindings. attach looks up one
 * binding per dependency from the Linker, getDependencies reports all four bindings as
 * members-injection dependencies, and injectMembers copies the values into the view before passing
 * it to the superclass binding. attach must run before injectMembers, because the binding fields
 * stay null until then.
 */
package com.elretor.destinations.content;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.content.delegates.ContentLifecycleDelegateFactory;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger Injector for {@link com.elretor.destinations.content.HtmlAssetView}.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  /**
   * The members binding of DpsAbstractWebView, so fields declared on the superclass are injected
   * as well.
   */
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter() {
    // The null provide key means this binding can only inject an existing instance and never
    // constructs one; NOT_SINGLETON lets each view get its own injection.
    super(null, "members/com.elretor.destinations.content.HtmlAssetView", NOT_SINGLETON, HtmlAssetView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.elretor.destinations.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", HtmlAssetView.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", HtmlAssetView.class, getClass().getClassLoader());
    // The 'members/' key asks for a binding that injects fields into an existing object rather
    // than one that creates instances.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.elretor.destinations.webview.DpsAbstractWebView", HtmlAssetView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._threadUtils = _threadUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    // Subclass fields are set first, then the superclass's injected fields are filled by the
    // superclass binding.
    supertype.injectMembers(object);
  }

}
