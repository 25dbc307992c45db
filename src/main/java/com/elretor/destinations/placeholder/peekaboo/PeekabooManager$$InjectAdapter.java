/*
 * Dagger 1 binding that builds PeekabooManager from its injected constructor. The linker calls
 * attach first to resolve the Context and PreferencesService bindings by key, and getDependencies
 * then reports both as direct dependencies. get then constructs the manager from their current
 * values, so get only works after attach has run.
 */
package com.elretor.destinations.placeholder.peekaboo;

import android.content.Context;

import com.elretor.destinations.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PeekabooManager>} implementation which provides
 * instances of {@code PeekabooManager} through its {@code @Inject}
 * annotated constructor.
 */
public final class PeekabooManager$$InjectAdapter extends Binding<PeekabooManager> implements Provider<PeekabooManager> {
  private Binding<Context> context;
  private Binding<PreferencesService> preferencesService;

  public PeekabooManager$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, true for a singleton binding
    // (matching @Singleton on the class), and the class that requires it.
    super("com.elretor.destinations.placeholder.peekaboo.PeekabooManager", "members/com.elretor.destinations.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    // The returned binding is stored unresolved; its value is read only later, in get.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", PeekabooManager.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(preferencesService);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PeekabooManager get() {
    // Each call builds a new instance; the singleton flag given to the super constructor lets
    // Dagger cache the single result.
    PeekabooManager result = new PeekabooManager(context.get(), preferencesService.get());
    return result;
  }

}
