/*
 * Dagger 1 adapter that fills PreflightProfileActivity's injected fields and then hands the same
 * object to DpsActivity's members injector, so the parent class's fields are filled as well.
 * attach must run before injectMembers. The false flag passed to the superclass marks the binding
 * as not a singleton, so each get builds a new object.
 */
package com.elretor.destinations.preflightview;

import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity> implements Provider<PreflightProfileActivity>, MembersInjector<PreflightProfileActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PinManager> _pinManager;
  /**
   * Members binding of the parent class; it is only used to inject fields, never to build an
   * instance.
   */
  private Binding<DpsActivity> supertype;

  public PreflightProfileActivity$$InjectAdapter() {
    super("com.elretor.destinations.preflightview.PreflightProfileActivity", "members/com.elretor.destinations.preflightview.PreflightProfileActivity", false, PreflightProfileActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", PreflightProfileActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinManager", PreflightProfileActivity.class, getClass().getClassLoader());
    // The members/ prefix asks for the parent's field injector rather than a provider of
    // DpsActivity.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elretor.destinations.utils.DpsActivity", PreflightProfileActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_pinManager);
    // The parent's binding is reported along with this class's own fields, so the linker resolves
    // it too.
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightProfileActivity get() {
    PreflightProfileActivity result = new PreflightProfileActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProfileActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._pinManager = _pinManager.get();
    // The subclass's fields are set first, then the parent's, on the same object.
    supertype.injectMembers(object);
  }
}
