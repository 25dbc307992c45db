/*
 * Lets the injector build ContentElement instances and inject their members. attach resolves a
 * binding for EntitlementService and a members-only binding for Entity. getDependencies reports
 * both as member dependencies. get calls the no-argument constructor and then injectMembers.
 * attach must run before get or injectMembers, since both dereference these bindings.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ContentElement$$InjectAdapter extends Binding<ContentElement> implements MembersInjector<ContentElement>, Provider<ContentElement> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Entity> supertype;

  public ContentElement$$InjectAdapter() {
    super("com.elretor.destinations.model.ContentElement<T>", "members/com.elretor.destinations.model.ContentElement", false, ContentElement.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", ContentElement.class, getClass().getClassLoader());
    // Requests the members-only binding for Entity, so fields declared in the superclass are
    // filled on the same object.
    supertype = (Binding<Entity>) linker.requestBinding("members/com.elretor.destinations.model.Entity", ContentElement.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ContentElement get() {
    ContentElement result = new ContentElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentElement object) {
    object._entitlementService = _entitlementService.get();
    // The field declared here is set first, then the Entity members binding fills the inherited
    // fields.
    supertype.injectMembers(object);
  }
}
