/*
 * Dagger binding for DatabaseUtils: get builds it with the no-argument constructor. DatabaseUtils
 * has no injected fields, so getDependencies and injectMembers are empty.
 */
package com.elretor.destinations.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 */
public final class DatabaseUtils$$InjectAdapter extends Binding<DatabaseUtils> implements MembersInjector<DatabaseUtils>, Provider<DatabaseUtils> {

  public DatabaseUtils$$InjectAdapter() {
    // true marks the binding as a singleton, matching @Singleton on the class.
    super("com.elretor.destinations.utils.DatabaseUtils", "members/com.elretor.destinations.utils.DatabaseUtils", true, DatabaseUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
  }

  @Override
  public DatabaseUtils get() {
    DatabaseUtils result = new DatabaseUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DatabaseUtils object) {
  }
}
