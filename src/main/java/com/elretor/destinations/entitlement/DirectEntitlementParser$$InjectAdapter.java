/*
 * Lets Dagger build and inject DirectEntitlementParser. The parser has no injected fields of its
 * own, so member injection is handed entirely to the binding for its superclass BaseXmlParser.
 * attach must run before get or injectMembers, because it fills the supertype binding that both of
 * those methods use.
 */
package com.elretor.destinations.entitlement;

import com.elretor.destinations.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // The final true marks the binding as a singleton, matching the @Singleton on the parser.
    super("com.elretor.destinations.entitlement.DirectEntitlementParser", "members/com.elretor.destinations.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.elretor.destinations.utils.BaseXmlParser", DirectEntitlementParser.class, getClass().getClassLoader(), false, true);}

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
        injectMembers(result);
        return result;
  }

  @Override
  public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }
}
