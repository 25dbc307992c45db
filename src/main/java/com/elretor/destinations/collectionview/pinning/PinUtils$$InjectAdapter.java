/*
 * Provides PinUtils to Dagger by constructor injection. attach resolves the SettingsService and
 * BitmapFactory bindings, and getDependencies reports both as get dependencies because they are
 * constructor arguments. get then passes their instances to the constructor.
 */
package com.elretor.destinations.collectionview.pinning;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.image.BitmapFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code binding} for {@code PinUtils}. 
 */
public final class PinUtils$$InjectAdapter
    extends Binding<PinUtils>  implements Provider<PinUtils> {

  private Binding<SettingsService> settingsService; 
  private Binding<BitmapFactory> bitmapFactory; 


  /** Constructs a new instance. */
  public PinUtils$$InjectAdapter() {
    // true marks the binding singleton, matching the @Singleton annotation on PinUtils.
    super("com.elretor.destinations.collectionview.pinning.PinUtils", "members/com.elretor.destinations.collectionview.pinning.PinUtils", true, PinUtils.class);
  }

  /** {@inheritDoc} */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    settingsService = (Binding<SettingsService>)linker.requestBinding("com.elretor.destinations.configuration.SettingsService", PinUtils.class, getClass().getClassLoader());
    bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.elretor.destinations.image.BitmapFactory", PinUtils.class, getClass().getClassLoader());
  }

  /** {@inheritDoc} */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(settingsService);
    getBindings.add(bitmapFactory);
  }

  /** Creates and injects a new instance. */
  @Override
  public PinUtils get() {
    // No members injection follows, because PinUtils receives all its state through the
    // constructor.
    PinUtils result = new PinUtils(
        settingsService.get(),
        bitmapFactory.get());
    return result;
  }
}
