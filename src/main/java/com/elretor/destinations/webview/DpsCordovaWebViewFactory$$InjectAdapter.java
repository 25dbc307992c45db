/*
 * Supplies the singleton DpsCordovaWebViewFactory to the Dagger object graph. attach looks up the
 * BackgroundExecutor and ExtensibilityUtils bindings, and getDependencies reports them. get builds
 * the factory with the executor and then fills its extensibility field, so the linker must call
 * attach before get or injectMembers.
 */
package com.elretor.destinations.webview;

import com.elretor.destinations.utils.ExtensibilityUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsCordovaWebViewFactory$$InjectAdapter extends Binding<DpsCordovaWebViewFactory> implements MembersInjector<DpsCordovaWebViewFactory>, Provider<DpsCordovaWebViewFactory> {
  private Binding<BackgroundExecutor> parameter_executor;
  private Binding<ExtensibilityUtils> field__extensibilityUtils;

  public DpsCordovaWebViewFactory$$InjectAdapter() {
    // The true flag registers the binding as a singleton, matching the @Singleton annotation on
    // the factory.
    super("com.elretor.destinations.webview.DpsCordovaWebViewFactory", "members/com.elretor.destinations.webview.DpsCordovaWebViewFactory", true, DpsCordovaWebViewFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each binding is requested by its fully qualified key and resolved through this adapter's
    // class loader, with the factory class named as the requester.
    parameter_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
    field__extensibilityUtils = (Binding<ExtensibilityUtils>) linker.requestBinding("com.elretor.destinations.utils.ExtensibilityUtils", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is a constructor argument, so it goes with the get bindings; the utility is a
    // field, so it goes with the member bindings.
    getBindings.add(parameter_executor);
    injectMembersBindings.add(field__extensibilityUtils);
  }

  @Override
  public DpsCordovaWebViewFactory get() {
    // Construction comes before field injection, so the factory's constructor cannot yet see
    // _extensibilityUtils.
    DpsCordovaWebViewFactory result = new DpsCordovaWebViewFactory(parameter_executor.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsCordovaWebViewFactory object) {
    object._extensibilityUtils = field__extensibilityUtils.get();
  }
}
