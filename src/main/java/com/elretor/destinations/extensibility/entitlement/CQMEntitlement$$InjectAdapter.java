/*
 * Dagger binding that creates and fills CQMEntitlement plugins. attach resolves bindings for the
 * entitlement service, purchasing service, background executor, database utilities and the members
 * of CQMCordovaPlugin. get constructs a plugin and passes it to injectMembers, which assigns the
 * four fields and then delegates to the supertype binding for base-class members. attach must have
 * run before get or injectMembers, because both dereference the stored bindings.
 */
package com.elretor.destinations.extensibility.entitlement;

import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.extensibility.CQMCordovaPlugin;
import com.elretor.destinations.purchasing.PurchasingService;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CQMEntitlement$$InjectAdapter extends Binding<CQMEntitlement>
    implements MembersInjector<CQMEntitlement>, Provider<CQMEntitlement> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<PurchasingService> _purchasingService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<CQMCordovaPlugin> supertype;
  /**
   * A public no-args constructor allowing this Binding to be constructed
   */
  public CQMEntitlement$$InjectAdapter() {
    // Not a singleton: each get call builds a separate plugin, each with its own pair of rate
    // limiters.
    super("com.elretor.destinations.extensibility.entitlement.CQMEntitlement", "members/com.elretor.destinations.extensibility.entitlement.CQMEntitlement", false, CQMEntitlement.class);
  }
  /** {@inheritDoc} **/
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", CQMEntitlement.class, getClass().getClassLoader());
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.elretor.destinations.purchasing.PurchasingService", CQMEntitlement.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", CQMEntitlement.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elretor.destinations.utils.DatabaseUtils", CQMEntitlement.class, getClass().getClassLoader());
    // The false and true flags let the base class be injected even though it declares no @Inject
    // fields.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.elretor.destinations.extensibility.CQMCordovaPlugin", CQMEntitlement.class, getClass().getClassLoader(), false, true);
  }
  /** {@inheritDoc} **/
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is registered as a members dependency only, because CQMEntitlement is built
    // with its no-argument constructor.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }
  /** {@inheritDoc} **/
  @Override
  public CQMEntitlement get() {
    CQMEntitlement result = new CQMEntitlement();
    injectMembers(result);
    return result;
  }
  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * the supertype of that instance, and so on.
   */
  @Override
  public void injectMembers(CQMEntitlement object) {
    // Direct field writes require the target fields to stay non-private and in this package.
    object._entitlementService = _entitlementService.get();
    object._purchasingService = _purchasingService.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
    supertype.injectMembers(object);
  }
}
