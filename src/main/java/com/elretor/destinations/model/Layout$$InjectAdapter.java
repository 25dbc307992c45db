/*
 * Dagger binding that builds Layout objects and fills their injected fields. attach looks up the
 * bindings for the parser, the entity factory, the signal factory and Entity's own members
 * injector. get then calls the no-argument constructor and injectMembers, which copies each
 * resolved value onto the object and hands it to the Entity injector. attach has to run before get
 * or injectMembers, since the binding fields are null until then.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection binding for Layout
 */
public final class Layout$$InjectAdapter extends Binding<Layout> implements MembersInjector<Layout>, Provider<Layout> {

  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<SignalFactory> _signalFactory;
  private Binding<Entity> supertype;

  public Layout$$InjectAdapter() {
    // Keys are the provider key and the members-injection key; false marks the binding as not a
    // singleton, so each get builds a new Layout.
    super("com.elretor.destinations.model.Layout", "members/com.elretor.destinations.model.Layout", false, Layout.class);
  }

  /**
   * {@inheritDoc}
   *
   * @throws NoSuchBindingException if a mapping for a key not included in the
   *     binding's dependencies.
   */
  @Override public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.elretor.destinations.utils.EntityDeliveryServiceParser", Layout.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory", Layout.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", Layout.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.elretor.destinations.model.Entity", Layout.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   *
   * @param getBindings No fields/constructors are fulfilled.
   * @param injectMembersBindings Injected fields.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are reported as members-injection dependencies; construction needs none because
    // Layout is built with its no-argument constructor.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public Layout get() {
    Layout result = new Layout();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Layout object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._signalFactory = _signalFactory.get();
    // Entity's fields are injected after this class's three fields.
    supertype.injectMembers(object);
  }

}
