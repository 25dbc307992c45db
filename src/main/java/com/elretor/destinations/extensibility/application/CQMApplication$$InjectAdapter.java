/*
 * Dagger binding that creates and fills CQMApplication plugins. attach looks up bindings for
 * PushService and for the members of CQMCordovaPlugin. get builds a new instance and hands it to
 * injectMembers, which sets _pushService and then lets the supertype binding inject base-class
 * members. attach has to run before get or injectMembers, since both read the bindings it stores.
 */
package com.elretor.destinations.extensibility.application;

import com.elretor.destinations.extensibility.CQMCordovaPlugin;
import com.elretor.destinations.push.PushService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CQMApplication$$InjectAdapter extends Binding<CQMApplication>
    implements MembersInjector<CQMApplication>, Provider<CQMApplication> {
  private Binding<PushService> _pushService;
  private Binding<CQMCordovaPlugin> supertype;
  /**
   * A public no-args constructor allowing this Binding to be constructed
   */
  public CQMApplication$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so every get call yields a fresh
    // plugin.
    super("com.elretor.destinations.extensibility.application.CQMApplication", "members/com.elretor.destinations.extensibility.application.CQMApplication", false, CQMApplication.class);
  }
  /** {@inheritDoc} **/
  @Override
  public void attach(Linker linker) {
    _pushService = (Binding<PushService>) linker.requestBinding("com.elretor.destinations.push.PushService", CQMApplication.class, getClass().getClassLoader());
    // Requested with mustHaveInjections false, so the base class may have no @Inject fields of its
    // own.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.elretor.destinations.extensibility.CQMCordovaPlugin", CQMApplication.class, getClass().getClassLoader(), false, true);
  }
  /** {@inheritDoc} **/
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(supertype);
  }
  /** {@inheritDoc} **/
  @Override
  public CQMApplication get() {
    CQMApplication result = new CQMApplication();
    injectMembers(result);
    return result;
  }
  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * the supertype of that instance, and so on.
   */
  @Override
  public void injectMembers(CQMApplication object) {
    object._pushService = _pushService.get();
    supertype.injectMembers(object);
  }
}
