/*
 * Injects a RefreshProductIdsOperation's fields through Dagger. attach requests bindings for
 * SettingsService, HttpUtils, LoggingService, EntityDeliveryServiceParser, EntitlementHelper and
 * the Operation superclass's members. getDependencies reports all six to the graph, and
 * injectMembers copies each provided instance into the matching field. attach must come first,
 * because every field here starts null.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation> implements MembersInjector<RefreshProductIdsOperation> {
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntitlementHelper> _entitlementHelper;
  /**
   * Covers injection of whatever Operation itself declares, run after this class's own fields.
   */
  private Binding<Operation> supertype;

  public RefreshProductIdsOperation$$InjectAdapter() {
    // A null provide key makes this binding inject members only. The false means it is not a
    // singleton.
    super(null, "members/com.elretor.destinations.operation.download.RefreshProductIdsOperation", false, RefreshProductIdsOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elretor.destinations.utils.HttpUtils", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.elretor.destinations.logging.LoggingService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.elretor.destinations.utils.EntityDeliveryServiceParser", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementHelper", RefreshProductIdsOperation.class, getClass().getClassLoader());
    // Unlike the five service bindings, this members binding passes flags that let it resolve even
    // if Operation has no injectable members.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elretor.destinations.operation.Operation", RefreshProductIdsOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six are members-injection dependencies. None goes in the get set, because this binding
    // never provides an instance.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entitlementHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshProductIdsOperation object) {
    // Each get() asks the linked binding for an instance at the moment of injection.
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._loggingService = _loggingService.get();
    object._entityParser = _entityParser.get();
    object._entitlementHelper = _entitlementHelper.get();
    // Superclass members are filled after the five service fields.
    supertype.injectMembers(object);
  }

}
