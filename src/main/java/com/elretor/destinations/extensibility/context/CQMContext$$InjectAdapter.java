/*
 * Supplies Dagger with a way to build and fill CQMContext instances. attach must run first. It
 * looks up one binding for each injected field type and one for the members of the
 * CQMCordovaPlugin superclass. getDependencies then reports those bindings so the graph can link
 * and check them. get creates an instance with the no-argument constructor and passes it to
 * injectMembers. injectMembers copies one value from each binding into the matching
 * package-visible field, then lets the superclass binding fill the inherited members.
 */
package com.elretor.destinations.extensibility.context;

import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.extensibility.CQMCordovaPlugin;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CQMContext$$InjectAdapter extends Binding<CQMContext> implements MembersInjector<CQMContext>, Provider<CQMContext> {
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntityFactory> _entityFactory;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntitlementService> _entitlementService;
  private Binding<PinManager> _pinManager;
  /**
   * Requested under the superclass's members key, so it injects the fields CQMCordovaPlugin
   * declares instead of providing a new instance.
   */
  private Binding<CQMCordovaPlugin> supertype;

  public CQMContext$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so every get() builds a fresh
    // CQMContext. CQMContext.class is recorded as the requirer that error messages name.
    super("com.elretor.destinations.extensibility.context.CQMContext", "members/com.elretor.destinations.extensibility.context.CQMContext", false, CQMContext.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", CQMContext.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.destinations.utils.NetworkUtils", CQMContext.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", CQMContext.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory", CQMContext.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elretor.destinations.utils.DatabaseUtils", CQMContext.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", CQMContext.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", CQMContext.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinManager", CQMContext.class, getClass().getClassLoader());
    // Unlike the field lookups, this request passes mustHaveInjections false and library true, so
    // linking tolerates a superclass without injectable members.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.elretor.destinations.extensibility.CQMCordovaPlugin", CQMContext.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding is listed as a members dependency and none as a provider dependency, because
    // the constructor takes no arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CQMContext get() {
    CQMContext result = new CQMContext();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CQMContext object) {
    // These reads need attach to have run first, since the adapter's binding fields are null until
    // then.
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._entityFactory = _entityFactory.get();
    object._databaseUtils = _databaseUtils.get();
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._pinManager = _pinManager.get();
    // Inherited members are filled after this class's own fields.
    supertype.injectMembers(object);
  }

}
