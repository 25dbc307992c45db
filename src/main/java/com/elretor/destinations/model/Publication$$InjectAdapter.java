/*
 * Wires dependencies into a Publication by member injection. attach looks up bindings for the
 * parser, the factory and the Entity members, getDependencies reports them, and injectMembers
 * copies their values into the object's fields. get builds a new Publication with its no-argument
 * constructor and then injects it.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Generated from Dagger compiler.
 */
public final class Publication$$InjectAdapter extends Binding<com.elretor.destinations.model.Publication> implements MembersInjector<com.elretor.destinations.model.Publication>, Provider<com.elretor.destinations.model.Publication> {
  /**
   * Binding for the parser that Publication.jsonToDescriptor uses.
   */
  private Binding<EntityDeliveryServiceParser> _entityParser;
  /**
   * Binding for the factory that Publication.postConstruct and updateWith use to build the
   * top-level collection element.
   */
  private Binding<EntityFactory> _entityFactory;

  /**
   * Members binding for Entity, so the superclass's injected fields are filled as well.
   */
  private Binding<com.elretor.destinations.model.Entity> supertype;

  /**
   * The second key has the "members/" prefix, which is the key other adapters use to request
   * member injection of Publication.
   */
  public Publication$$InjectAdapter() {
    super("com.elretor.destinations.model.Publication", "members/com.elretor.destinations.model.Publication", false, com.elretor.destinations.model.Publication.class);
  }

  /**
   * Must run before get or injectMembers, because until then all three binding fields are null.
   */
  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("com.elretor.destinations.utils.EntityDeliveryServiceParser", com.elretor.destinations.model.Publication.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory", com.elretor.destinations.model.Publication.class, getClass().getClassLoader());
    supertype = (Binding<com.elretor.destinations.model.Entity>)linker.requestBinding("members/com.elretor.destinations.model.Entity", com.elretor.destinations.model.Publication.class, getClass().getClassLoader(), false, true);
  }

  /**
   * All three bindings go into the member-injection set and none into the get set, since
   * Publication's constructor takes no injected arguments.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public com.elretor.destinations.model.Publication get() {
    com.elretor.destinations.model.Publication result = new com.elretor.destinations.model.Publication();
    injectMembers(result);
    return result;
  }

  /**
   * Writes the package-private fields directly, then lets the Entity binding fill the inherited
   * fields.
   */
  @Override
  public void injectMembers(com.elretor.destinations.model.Publication object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    supertype.injectMembers(object);
  }

}
