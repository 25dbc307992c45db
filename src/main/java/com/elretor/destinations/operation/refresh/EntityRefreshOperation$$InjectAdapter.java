/*
 * Supplies Dagger members injection for EntityRefreshOperation, filling its seven injected service
 * fields. attach has the linker resolve each binding, and getDependencies lists them all as
 * members-injection dependencies. injectMembers reads each binding's instance into the matching
 * field, then passes the object on to the Operation injector. Subclass injectors for collection
 * and layout refreshes reach this one through their own supertype binding, so the whole chain runs
 * on one object.
 */
package com.elretor.destinations.operation.refresh;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.VersionedEntityMimeTypes;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link EntityRefreshOperation}.
 */
public final class EntityRefreshOperation$$InjectAdapter extends Binding<EntityRefreshOperation> implements MembersInjector<EntityRefreshOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<LoggingService> _loggingService;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<EntitlementHelper> _entitlementHelper;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  /**
   * Binding for the Operation superclass's members, requested with a "members/" key so that it
   * injects rather than provides.
   */
  private Binding<Operation> supertype;

  public EntityRefreshOperation$$InjectAdapter() {
    // No provide key is given, so this binding cannot construct an EntityRefreshOperation; callers
    // build the object with its entity and then inject it.
    super(null, "members/com.elretor.destinations.operation.refresh.EntityRefreshOperation", NOT_SINGLETON, EntityRefreshOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.elretor.destinations.utils.HttpUtils", EntityRefreshOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elretor.destinations.configuration.SettingsService", EntityRefreshOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory", EntityRefreshOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>)linker.requestBinding("com.elretor.destinations.logging.LoggingService", EntityRefreshOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>)linker.requestBinding("com.elretor.destinations.operation.VersionedEntityMimeTypes", EntityRefreshOperation.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>)linker.requestBinding("com.elretor.destinations.entitlement.EntitlementHelper", EntityRefreshOperation.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("com.elretor.destinations.utils.EntityDeliveryServiceParser", EntityRefreshOperation.class, getClass().getClassLoader());
    // The "members/" prefix asks the linker for the superclass's members injector. Every binding
    // field must be set here before injectMembers runs, or its get call fails on null.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.elretor.destinations.operation.Operation", EntityRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(_entitlementHelper);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(EntityRefreshOperation object) {
    // Each get returns the instance its binding supplies at injection time; the adapter keeps no
    // service of its own.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._loggingService = _loggingService.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    object._entitlementHelper = _entitlementHelper.get();
    object._entityParser = _entityParser.get();
    // Superclass injection runs last, after this class's own fields are set.
    supertype.injectMembers(object);
  }
}
