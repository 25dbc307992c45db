/*
 * Fills the eight injected fields of a CollectionChunks instance for a Dagger object graph. The
 * linker first calls attach, which looks up one binding per dependency by its fully qualified type
 * name. getDependencies then reports those bindings so the graph can check and link them. Finally,
 * injectMembers copies each binding's current instance into the matching package-private field.
 * injectMembers relies on attach having run, since every binding field is null until then. The
 * static signal factory is set by the separate static injection class, not here.
 */
package com.elretor.destinations.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injection adapter for {@link com.elretor.destinations.model.CollectionChunks}.
 */
public final class CollectionChunks$$InjectAdapter extends Binding<com.elretor.destinations.model.CollectionChunks>
    implements MembersInjector<com.elretor.destinations.model.CollectionChunks> {
  /**
   * Each binding field is set once by attach and read by injectMembers, and the eight fields map
   * one to one onto the target's injected fields.
   */
  private Binding<com.elretor.destinations.model.factory.EntityFactory> _entityFactory;
  private Binding<com.elretor.destinations.utils.HttpUtils> _httpUtils;
  private Binding<com.elretor.destinations.configuration.SettingsService> _settingsService;
  private Binding<com.elretor.destinations.utils.EntityDeliveryServiceParser> _entityParser;
  private Binding<com.elretor.destinations.utils.DatabaseUtils> _databaseUtils;
  private Binding<com.elretor.destinations.utils.ExceptionUtils> _exceptionUtils;
  private Binding<com.elretor.destinations.operation.helpers.CollectionDependencyHelper> _helper;
  private Binding<com.elretor.destinations.entitlement.EntitlementHelper> _entitlementHelper;

  public CollectionChunks$$InjectAdapter() {
    // The null first argument gives this binding no provider key, so it only injects the members
    // of an existing object under the members key. It is not a singleton, and it names
    // CollectionChunks as the class that requires it.
    super(null, "members/com.elretor.destinations.model.CollectionChunks", false, com.elretor.destinations.model.CollectionChunks.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Every request passes CollectionChunks as the requiring class, together with this adapter's
    // class loader, so the linker can resolve the key and tie a missing binding to the class that
    // needed it.
    _entityFactory = (Binding<com.elretor.destinations.model.factory.EntityFactory>) linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory", com.elretor.destinations.model.CollectionChunks.class, getClass().getClassLoader());
    _httpUtils = (Binding<com.elretor.destinations.utils.HttpUtils>) linker.requestBinding("com.elretor.destinations.utils.HttpUtils", com.elretor.destinations.model.CollectionChunks.class, getClass().getClassLoader());
    _settingsService = (Binding<com.elretor.destinations.configuration.SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", com.elretor.destinations.model.CollectionChunks.class, getClass().getClassLoader());
    _entityParser = (Binding<com.elretor.destinations.utils.EntityDeliveryServiceParser>) linker.requestBinding("com.elretor.destinations.utils.EntityDeliveryServiceParser", com.elretor.destinations.model.CollectionChunks.class, getClass().getClassLoader());
    _databaseUtils = (Binding<com.elretor.destinations.utils.DatabaseUtils>) linker.requestBinding("com.elretor.destinations.utils.DatabaseUtils", com.elretor.destinations.model.CollectionChunks.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<com.elretor.destinations.utils.ExceptionUtils>) linker.requestBinding("com.elretor.destinations.utils.ExceptionUtils", com.elretor.destinations.model.CollectionChunks.class, getClass().getClassLoader());
    _helper = (Binding<com.elretor.destinations.operation.helpers.CollectionDependencyHelper>) linker.requestBinding("com.elretor.destinations.operation.helpers.CollectionDependencyHelper", com.elretor.destinations.model.CollectionChunks.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<com.elretor.destinations.entitlement.EntitlementHelper>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementHelper", com.elretor.destinations.model.CollectionChunks.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into the members-injection set rather than the get set, which matches
    // how injectMembers uses them to fill fields on an existing object.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(_entitlementHelper);
  }

  @Override
  public void injectMembers(com.elretor.destinations.model.CollectionChunks object) {
    // Direct assignment works because CollectionChunks declares these fields package-private in
    // this same package.
    object._entityFactory = _entityFactory.get();
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._databaseUtils = _databaseUtils.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._helper = _helper.get();
    object._entitlementHelper = _entitlementHelper.get();
  }
}
