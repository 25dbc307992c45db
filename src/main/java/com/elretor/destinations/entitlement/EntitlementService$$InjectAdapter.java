/*
 * Builds and injects EntitlementService for the Dagger graph. attach looks up one binding per
 * dependency from the Linker. get creates the service through its constructor with the
 * SignalFactory and then calls injectMembers, which assigns the eight injected fields from their
 * bindings. getDependencies tells the graph which bindings each of those two steps needs, so every
 * binding must be attached before get or injectMembers is called.
 */
package com.elretor.destinations.entitlement;

import com.fasterxml.jackson.core.JsonFactory;
import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates the EntitlementService singleton and injects its members.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements MembersInjector<EntitlementService>, Provider<EntitlementService> {
  /**
   * Each binding stays null until attach runs.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<PreferencesService> _preferencesService;
  private Binding<JsonFactory> _jsonFactory;
  private Binding<EntityFactory> _entityFactory;
  private Binding<DirectEntitlementService> _directEntitlementService;

  public EntitlementService$$InjectAdapter() {
    // The first key provides new instances; the members key lets the graph inject an instance that
    // already exists.
    super("com.elretor.destinations.entitlement.EntitlementService", "members/com.elretor.destinations.entitlement.EntitlementService", true, EntitlementService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // These keys match the constructor parameter and the @Inject fields of the service one for
    // one. A new injected field needs a matching entry here, in getDependencies and in
    // injectMembers.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", EntitlementService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elretor.destinations.utils.HttpUtils", EntitlementService.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", EntitlementService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", EntitlementService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elretor.destinations.analytics.AnalyticsTracker", EntitlementService.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", EntitlementService.class, getClass().getClassLoader());
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", EntitlementService.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory", EntitlementService.class, getClass().getClassLoader());
    _directEntitlementService = (Binding<DirectEntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.DirectEntitlementService", EntitlementService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor argument is needed to create the service; the fields only to inject it.
    getBindings.add(signalFactory);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_jsonFactory);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_directEntitlementService);
  }

  @Override
  public EntitlementService get() {
    // The constructor runs before field injection, so the fields are still null inside it; the
    // service constructor only uses the signal factory.
    EntitlementService result = new EntitlementService(signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementService object) {
    // Fields are assigned directly, so they must not be private in EntitlementService.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._preferencesService = _preferencesService.get();
    object._jsonFactory = _jsonFactory.get();
    object._entityFactory = _entityFactory.get();
    object._directEntitlementService = _directEntitlementService.get();
  }
}
