/*
 * Dagger members-injection binding for PreflightPublication: it resolves four instance
 * dependencies in attach and copies them onto an existing object in injectMembers. The null
 * provide key means the graph cannot construct a PreflightPublication itself. Instances are built
 * by their own constructors, and init then asks the application graph to inject them, which fills
 * these fields. attach has to run before injectMembers, since the bindings start out null.
 */
package com.elretor.destinations.model.preflight;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.concurrent.NetworkExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreflightPublication$$InjectAdapter extends Binding<PreflightPublication> implements MembersInjector<PreflightPublication> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<NetworkExecutor> _netExecutor;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;

  public PreflightPublication$$InjectAdapter() {
    // Only the members key is registered, so a request to the graph for a PreflightPublication
    // instance finds no binding here.
    super(null, "members/com.elretor.destinations.model.preflight.PreflightPublication", false, PreflightPublication.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory", PreflightPublication.class, getClass().getClassLoader());
    _netExecutor = (Binding<NetworkExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.NetworkExecutor", PreflightPublication.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", PreflightPublication.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elretor.destinations.utils.HttpUtils", PreflightPublication.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are members dependencies, matching the four assignments in injectMembers.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_netExecutor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public void injectMembers(PreflightPublication object) {
    object._entityFactory = _entityFactory.get();
    object._netExecutor = _netExecutor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }
}
