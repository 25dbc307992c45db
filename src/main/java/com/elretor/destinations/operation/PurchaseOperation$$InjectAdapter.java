package com.elretor.destinations.operation;

import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.purchasing.PurchasingService;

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
public final class PurchaseOperation$$InjectAdapter extends Binding<PurchaseOperation> implements MembersInjector<PurchaseOperation> {

  /**
   * Resolved in attach and read on every injectMembers call.
   */
  private Binding<PurchasingService> _purchasingService;
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public PurchaseOperation$$InjectAdapter() {
    // The null provider key means this adapter only injects members and never constructs. The
    // constructor needs arguments, and the false marks it as not a singleton.
    super(null, "members/com.elretor.destinations.operation.PurchaseOperation", false, PurchaseOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Binding our dependencies.
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.elretor.destinations.purchasing.PurchasingService", PurchaseOperation.class, getClass().getClassLoader());
    // Bindings are looked up by fully qualified class name as a string, so renaming or moving a
    // service class changes these keys.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", PurchaseOperation.class, getClass().getClassLoader());

    // Binding an injector for the base class dependencies.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elretor.destinations.operation.Operation", PurchaseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Injecting dependencies to members of our class.
    injectMembersBindings.add(_purchasingService);
    // Listing these bindings lets Dagger check the graph before any injection.
    injectMembersBindings.add(_entitlementService);

    // Injecting dependencies to members of base class.
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PurchaseOperation object) {
    // Injecting dependencies to members of our class.
    object._purchasingService = _purchasingService.get();
    // This class's fields are set first, then the Operation base members.
    object._entitlementService = _entitlementService.get();

    // Injecting dependencies to members of the base class.
    supertype.injectMembers(object);
  }

}
