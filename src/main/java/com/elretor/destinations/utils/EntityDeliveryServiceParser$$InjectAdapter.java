/*
 * Supplies EntityDeliveryServiceParser instances to the dependency graph. attach asks the linker
 * for the JsonFactory binding, and getDependencies reports that binding as a members-injection
 * dependency. get builds a parser with its no-argument constructor and then fills its _jsonFactory
 * field through injectMembers. attach must run before get or injectMembers, because both read the
 * binding it stores.
 */
package com.elretor.destinations.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 */
public final class EntityDeliveryServiceParser$$InjectAdapter extends Binding<EntityDeliveryServiceParser> implements MembersInjector<EntityDeliveryServiceParser>, Provider<EntityDeliveryServiceParser> {
  private Binding<JsonFactory> _jsonFactory;

  public EntityDeliveryServiceParser$$InjectAdapter() {
    // Registers the parser under both its provide key and its members-injection key, so this one
    // adapter serves both get and injectMembers.
    super("com.elretor.destinations.utils.EntityDeliveryServiceParser", "members/com.elretor.destinations.utils.EntityDeliveryServiceParser", true, EntityDeliveryServiceParser.class);
  }

  @Override
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", EntityDeliveryServiceParser.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
  }

  @Override
  public EntityDeliveryServiceParser get() {
    EntityDeliveryServiceParser result = new EntityDeliveryServiceParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntityDeliveryServiceParser object) {
    object._jsonFactory = _jsonFactory.get();
  }
}
