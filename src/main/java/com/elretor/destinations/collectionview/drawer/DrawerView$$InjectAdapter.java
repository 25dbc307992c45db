/*
 * Dagger members-injection binding that fills the seven injected fields of an existing DrawerView.
 * The linker first calls attach, which looks up a binding for each dependency type by its
 * class-name key. getDependencies then reports those bindings as members-injection dependencies so
 * the graph can link them. injectMembers can only run after attach, because it reads each
 * binding's current value and writes it straight into the view's package-private fields.
 */
package com.elretor.destinations.collectionview.drawer;

import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * It implements MembersInjector and not Provider, so it fills fields on a view someone else built
 * and never constructs one.
 */
public final class DrawerView$$InjectAdapter extends Binding<DrawerView> implements MembersInjector<DrawerView> {
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<AuthenticationModel> _authModel;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<EntitlementHelper> _entitlementHelper;

  public DrawerView$$InjectAdapter() {
    // The null provide key means the binding has only a members key and cannot supply DrawerView
    // instances; false marks it as non-singleton.
    super(null, "members/com.elretor.destinations.collectionview.drawer.DrawerView", false, com.elretor.destinations.collectionview.drawer.DrawerView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each lookup passes DrawerView as the requiring class, which the linker can use when a key
    // has no binding, and this adapter's class loader.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", com.elretor.destinations.collectionview.drawer.DrawerView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", com.elretor.destinations.collectionview.drawer.DrawerView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", com.elretor.destinations.collectionview.drawer.DrawerView.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", com.elretor.destinations.collectionview.drawer.DrawerView.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding("com.elretor.destinations.auth.AuthenticationModel", com.elretor.destinations.collectionview.drawer.DrawerView.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", com.elretor.destinations.collectionview.drawer.DrawerView.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementHelper", com.elretor.destinations.collectionview.drawer.DrawerView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members-injection set and none into getBindings, because they feed
    // fields and not a constructor.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_authModel);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_entitlementHelper);
  }

  @Override
  public void injectMembers(DrawerView object) {
    // Field names must match DrawerView's injected fields; each get() is resolved at injection
    // time, in declaration order.
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._authModel = _authModel.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._entitlementHelper = _entitlementHelper.get();
  }
}
