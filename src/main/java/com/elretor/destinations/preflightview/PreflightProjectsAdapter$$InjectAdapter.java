/*
 * Connects PreflightProjectsAdapter to Dagger's object graph so its four service fields get
 * filled. attach looks up each dependency's binding from the Linker by key. getDependencies
 * reports those bindings as members-injection dependencies. injectMembers copies each binding's
 * instance into the adapter's package-visible fields. attach must run before injectMembers,
 * because the binding fields stay null until then.
 */
package com.elretor.destinations.preflightview;

import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreflightProjectsAdapter$$InjectAdapter extends Binding<PreflightProjectsAdapter> implements MembersInjector<PreflightProjectsAdapter> {
  private Binding<DeviceUtils> _deviceUtils;

  private Binding<EntitlementService> _entitlementService;

  private Binding<PreferencesService> _preferencesService;

  private Binding<ThreadUtils> _threadUtils;

  public PreflightProjectsAdapter$$InjectAdapter() {
    // The first argument is null, so this binding has only a members key and never constructs an
    // adapter. The adapter's own constructor asks the graph to inject it, and false marks the
    // binding as not a singleton.
    super(null, "members/com.elretor.destinations.preflightview.PreflightProjectsAdapter", false, PreflightProjectsAdapter.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and the adapter class is passed as
    // the requesting type.
    this._preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", PreflightProjectsAdapter.class, getClass().getClassLoader());
    this._threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", PreflightProjectsAdapter.class, getClass().getClassLoader());
    this._deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", PreflightProjectsAdapter.class, getClass().getClassLoader());
    this._entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", PreflightProjectsAdapter.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings is left untouched because the adapter is not built through the graph, so only
    // its field dependencies are reported.
    injectMembersBindings.add(this._preferencesService);
    injectMembersBindings.add(this._threadUtils);
    injectMembersBindings.add(this._deviceUtils);
    injectMembersBindings.add(this._entitlementService);
  }

  @Override
  public void injectMembers(PreflightProjectsAdapter object) {
    // Each field receives whatever instance the matching binding supplies at the moment of
    // injection.
    object._preferencesService = this._preferencesService.get();
    object._threadUtils = this._threadUtils.get();
    object._deviceUtils = this._deviceUtils.get();
    object._entitlementService = this._entitlementService.get();
  }
}
