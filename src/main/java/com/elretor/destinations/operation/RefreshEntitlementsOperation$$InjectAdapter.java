package com.elretor.destinations.operation;

import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation which is
 * used to store the dependencies of the using class and
 * to inject the dependencies to the appropriate fields of the given class when needed.
 *
 * <p>You shouldn't ever need to instantiate an objects of this class manually as dagger
 * framework will take care of everything.</p>
 *
 *
 * @see dagger.Module
 * @see dagger.Provides
 * @see javax.inject.Inject
 */
public final class RefreshEntitlementsOperation$$InjectAdapter extends Binding<RefreshEntitlementsOperation> implements MembersInjector<RefreshEntitlementsOperation> {

  /**
   * Resolved in attach and read again on each injectMembers call.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public RefreshEntitlementsOperation$$InjectAdapter() {
    // The null provider key means members injection only, not construction, and the false marks it
    // as not a singleton.
    super(null, "members/com.elretor.destinations.operation.RefreshEntitlementsOperation", false, RefreshEntitlementsOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Binding our dependencies.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
    // Keys are fully qualified class names, matched as strings, so moving or renaming a service
    // class changes them.
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.elretor.destinations.logging.LoggingService", RefreshEntitlementsOperation.class, getClass().getClassLoader());

    // Binding an injector for the base class dependencies.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elretor.destinations.operation.Operation", RefreshEntitlementsOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Injecting dependencies to members of our class.
    injectMembersBindings.add(_entitlementService);
    // Listing these bindings lets Dagger validate the graph ahead of injection.
    injectMembersBindings.add(_loggingService);

    // Injecting dependencies to members of base class.
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshEntitlementsOperation object) {
    // Injecting dependencies to members of our class.
    object._entitlementService = _entitlementService.get();
    // This class's fields are set before the Operation base class members are injected.
    object._loggingService = _loggingService.get();

    // Injecting dependencies to members of the base class.
    supertype.injectMembers(object);
  }

}
