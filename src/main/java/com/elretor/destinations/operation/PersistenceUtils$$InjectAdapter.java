package com.elretor.destinations.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation which is
 * used to inject an instance of the associated {@code PersistenceUtils}
 * when caller is requesting an instance of the annotated class.
 *
 * <p>This inject adapter is marked as a singleton class and Dagger will return the same instance of the
 * {@code PersistenceUtils} for each caller that
 * asked for it.</p>
 *
 *
 * @see dagger.Module
 * @see dagger.Provides
 * @see javax.inject.Inject
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils>
    implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    // Arguments are the provider key, the members key, the singleton flag (true) and the class.
    super("com.elretor.destinations.operation.PersistenceUtils", "members/com.elretor.destinations.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override
  public PersistenceUtils get() {
    // There are no members to inject, so plain construction is enough. The singleton flag has
    // Dagger reuse this result.
    PersistenceUtils result = new PersistenceUtils();
    return result;
  }

}
