/*
 * Dagger members-injection adapter that fills in the service's bindings factory field. attach
 * resolves the factory binding through the linker and getDependencies reports it as a members
 * dependency. injectMembers then assigns the resolved instance, so attach must run before it.
 */
package com.elretor.destinations.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService>
{
  private Binding<BindingsFactory> _bindingsFactory;
  
  public OverlayBindingActionService$$InjectAdapter()
  {
    // A null provide key with a "members/" key means this binding only injects fields and never
    // constructs the service.
    super(null, "members/com.elretor.destinations.content.overlays.binding.OverlayBindingActionService", false, OverlayBindingActionService.class);
  }
  
  @Override
  public void attach (Linker linker)
  {
    this._bindingsFactory = (Binding<BindingsFactory>)linker.requestBinding("com.elretor.destinations.content.overlays.binding.BindingsFactory", OverlayBindingActionService.class, getClass().getClassLoader());
  }
  
  @Override
  public void getDependencies (Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(this._bindingsFactory);
  }
  
  @Override
  public void injectMembers (OverlayBindingActionService object)
  {
    // Fetches a factory instance from the attached binding on each call.
    object._bindingsFactory = this._bindingsFactory.get();
  }
}
