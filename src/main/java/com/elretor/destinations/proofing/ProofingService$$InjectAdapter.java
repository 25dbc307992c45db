package com.elretor.destinations.proofing;

import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ProofingService>} which also implements {@code Provider} for
 * injecting an instance. This also implements {@code MembersInjector} so the
 * {@code @Inject} members of the injected object can be optionally injected.
 */
public final class ProofingService$$InjectAdapter extends Binding<ProofingService> implements MembersInjector<ProofingService>, Provider<ProofingService> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;

  public ProofingService$$InjectAdapter() {
    super("com.elretor.destinations.proofing.ProofingService", "members/com.elretor.destinations.proofing.ProofingService", false, com.elretor.destinations.proofing.ProofingService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", com.elretor.destinations.proofing.ProofingService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", com.elretor.destinations.proofing.ProofingService.class, getClass().getClassLoader());
  }

  /**
   * Used internally to get dependencies of a binding and the bindings's
   * MembersInjector at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
  }

  /**
   * Injects the {@code @Inject} annotated instance fields in the given instance.
   */
  @Override
  public void injectMembers(com.elretor.destinations.proofing.ProofingService object) {
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
  }

  /**
   * Returns a fully injected instance of {@code ProofingService}. First the no-arg
   * constructor is called to create an instance. Then the {@code @Inject} annotated fields are injected.
   */
  @Override
  public ProofingService get() {
    com.elretor.destinations.proofing.ProofingService result = new com.elretor.destinations.proofing.ProofingService();
    injectMembers(result);
    return result;
  }

}
