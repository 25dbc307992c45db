package com.elretor.destinations.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} implementation which injects the constructor with
 * be below parameters:
 *
 * <ul>
 *   
 *     <li>{@link android.content.Context}
 * </ul>
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  /**
   * The Context is the only dependency; the class has no injected fields, so no members injector
   * is provided.
   */
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    super("com.elretor.destinations.configuration.LocalSettingsReader", "members/com.elretor.destinations.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependencies. This method is only
   * called by the injector and should not be overridden nor called.
   */
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>)linker.requestBinding("android.content.Context", LocalSettingsReader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context goes into getBindings because it is a constructor argument, not an injected member.
    getBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    // injectMembers is not called here, since everything the reader needs arrives through the
    // constructor.
    LocalSettingsReader result = new LocalSettingsReader(context.get());
    return result;
  }

}
