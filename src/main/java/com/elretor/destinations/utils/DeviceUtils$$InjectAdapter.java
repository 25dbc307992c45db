/*
 * Builds DeviceUtils objects for Dagger 1: attach resolves the three field dependencies through
 * the Linker, get creates the instance with the no-arg constructor, and injectMembers copies the
 * resolved Resources, SettingsService and PreferencesService into the instance's package-private
 * fields. The linker must call attach before get or injectMembers, because the three bindings stay
 * null until then.
 */
package com.elretor.destinations.utils;

import android.content.res.Resources;

import com.elretor.destinations.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements Provider<DeviceUtils>, MembersInjector<DeviceUtils> {
  private Binding<Resources> _resources;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;

  public DeviceUtils$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the @Singleton on DeviceUtils, so
    // the linker keeps the first instance it obtains from get.
    super("com.elretor.destinations.utils.DeviceUtils", "members/com.elretor.destinations.utils.DeviceUtils", true, DeviceUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", DeviceUtils.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", DeviceUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set, not the get set, because DeviceUtils receives
    // them through fields rather than constructor parameters.
    injectMembersBindings.add(_resources);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public DeviceUtils get() {
    DeviceUtils result = new DeviceUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceUtils object) {
    object._resources = _resources.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
  }
}
