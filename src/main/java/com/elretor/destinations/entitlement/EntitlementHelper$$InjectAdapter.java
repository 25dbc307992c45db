/*
 * Builds EntitlementHelper for Dagger and fills its seven injected fields. attach looks up one
 * dependency binding per field by its fully qualified class name, and getDependencies reports
 * those bindings to the graph. get creates the object with its no-argument constructor and then
 * runs injectMembers, which copies each binding's value into the matching field. attach must run
 * before get or injectMembers, because the binding fields stay null until it does.
 */
package com.elretor.destinations.entitlement;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.operation.VersionedEntityMimeTypes;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates EntitlementHelper and injects its members.
 */
public final class EntitlementHelper$$InjectAdapter extends Binding<EntitlementHelper> implements MembersInjector<EntitlementHelper>, Provider<EntitlementHelper> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<PreferencesService> _preferencesService;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;

  public EntitlementHelper$$InjectAdapter() {
    // The first key serves provision and the second serves members injection. The true flag marks
    // the binding as a singleton, matching the @Singleton annotation on EntitlementHelper.
    super("com.elretor.destinations.entitlement.EntitlementHelper", "members/com.elretor.destinations.entitlement.EntitlementHelper", true, EntitlementHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    // Passing EntitlementHelper.class names the class that requires each binding. The cast is
    // unchecked and relies on the key naming the same type as the field.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", EntitlementHelper.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.destinations.utils.NetworkUtils", EntitlementHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elretor.destinations.utils.HttpUtils", EntitlementHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", EntitlementHelper.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.elretor.destinations.utils.EntityDeliveryServiceParser", EntitlementHelper.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", EntitlementHelper.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("com.elretor.destinations.operation.VersionedEntityMimeTypes", EntitlementHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the members set and none into getBindings, because the
    // constructor takes no arguments and every dependency arrives through a field.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_versionedMimeTypes);
  }

  @Override
  public EntitlementHelper get() {
    EntitlementHelper result = new EntitlementHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementHelper object) {
    // Direct assignment works only because the target fields are package-private and this adapter
    // is in the same package.
    object._entitlementService = _entitlementService.get();
    object._networkUtils = _networkUtils.get();
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._preferencesService = _preferencesService.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
  }

}
