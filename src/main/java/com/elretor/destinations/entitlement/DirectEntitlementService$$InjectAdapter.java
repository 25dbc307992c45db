/*
 * Wires DirectEntitlementService for Dagger. attach looks up one binding for each of the five
 * injected fields, and getDependencies reports them so the graph can check and link them. get then
 * builds the service with its no-argument constructor and fills the fields through injectMembers.
 * attach has to run first, because every other method reads the bindings it stores and would
 * otherwise meet null.
 */
package com.elretor.destinations.entitlement;

import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements MembersInjector<DirectEntitlementService>, Provider<DirectEntitlementService> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DirectEntitlementParser> _xmlParser;
  private Binding<AnalyticsTracker> _analyticsTracker;

  public DirectEntitlementService$$InjectAdapter() {
    // The singleton flag is true, so the graph keeps one instance, matching the class's
    // @Singleton.
    super("com.elretor.destinations.entitlement.DirectEntitlementService", "members/com.elretor.destinations.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elretor.destinations.utils.HttpUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", DirectEntitlementService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("com.elretor.destinations.entitlement.DirectEntitlementParser", DirectEntitlementService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elretor.destinations.analytics.AnalyticsTracker", DirectEntitlementService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five are listed as member-injection dependencies, not constructor ones, because the
    // service is built with an empty constructor and receives them only as fields.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_xmlParser);
    injectMembersBindings.add(_analyticsTracker);
  }

  @Override
  public DirectEntitlementService get() {
    DirectEntitlementService result = new DirectEntitlementService();
        injectMembers(result);
        return result;
  }

  @Override
  public void injectMembers(DirectEntitlementService object) {
    // Each field is set from its binding's get, which supplies the graph's instance for that type.
    // The fields are package-private, so this adapter must stay in the service's package.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._xmlParser = _xmlParser.get();
    object._analyticsTracker = _analyticsTracker.get();
  }
}
