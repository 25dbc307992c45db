/*
 * Provides PinNotificationService objects to Dagger and fills their injected PinManager field. The
 * linker calls attach first to look up the PinManager binding by its key. getDependencies then
 * reports that binding, and get and injectMembers read from it, so both need attach to have run.
 */
package com.elretor.destinations.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code binding} for {@code PinNotificationService}. 
 */
public final class PinNotificationService$$InjectAdapter
    extends Binding<PinNotificationService>  implements MembersInjector<PinNotificationService>, Provider<PinNotificationService> {

  private Binding<PinManager> _pinManager; 


  /** Constructs a new instance. */
  public PinNotificationService$$InjectAdapter() {
    // The first key names the provided type and the second the members-injection key; false marks
    // the binding as not singleton, so each get call builds a new service object.
    super("com.elretor.destinations.collectionview.pinning.PinNotificationService", "members/com.elretor.destinations.collectionview.pinning.PinNotificationService", false, PinNotificationService.class);
  }

  /** {@inheritDoc} */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _pinManager = (Binding<PinManager>)linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinManager", PinNotificationService.class, getClass().getClassLoader());
  }

  /** {@inheritDoc} */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // PinManager goes into the members set, not the get set, because it is assigned to a field
    // after construction rather than passed to a constructor.
    injectMembersBindings.add(_pinManager);
  }

  /** Creates and injects a new instance. */
  @Override
  public PinNotificationService get() {
    PinNotificationService result = new PinNotificationService();
    injectMembers(result);
    return result;
  }

  /** Injects the dependencies of the argument. */
  @Override
  public void injectMembers(PinNotificationService object) {
    object._pinManager = _pinManager.get();
  }
}
