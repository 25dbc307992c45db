/*
 * Fills the static PinUtils field of PinNotificationService, which every service object and the
 * static update methods share. attach must resolve the PinUtils binding before inject copies its
 * instance into that field.
 */
package com.elretor.destinations.collectionview.pinning;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} for {@code PinNotificationService}. 
 */
public final class PinNotificationService$$StaticInjection extends StaticInjection {

  private Binding<PinUtils> _pinUtils; 

  /** {@inheritDoc} */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _pinUtils = (Binding<PinUtils>)linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinUtils", PinNotificationService.class, getClass().getClassLoader());
  }

  /** {@inheritDoc} */
  @Override
  public void inject() {
    PinNotificationService._pinUtils = _pinUtils.get();
  }
}
