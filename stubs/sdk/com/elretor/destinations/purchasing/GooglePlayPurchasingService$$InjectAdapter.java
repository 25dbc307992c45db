/*
 * STAND-IN: Dagger binding for GooglePlayPurchasingService, the stand-in for Google Play billing.
 */
package com.elretor.destinations.purchasing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class GooglePlayPurchasingService$$InjectAdapter extends Binding<GooglePlayPurchasingService> implements MembersInjector<GooglePlayPurchasingService>, Provider<GooglePlayPurchasingService> {
  private Binding<PurchasingService> supertype;

  public GooglePlayPurchasingService$$InjectAdapter() {
    super("com.elretor.destinations.purchasing.GooglePlayPurchasingService", "members/com.elretor.destinations.purchasing.GooglePlayPurchasingService", true, GooglePlayPurchasingService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    supertype = (Binding<PurchasingService>) linker.requestBinding("members/com.elretor.destinations.purchasing.PurchasingService", GooglePlayPurchasingService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public GooglePlayPurchasingService get() {
    GooglePlayPurchasingService result = new GooglePlayPurchasingService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(GooglePlayPurchasingService object) {
    supertype.injectMembers(object);
  }
}
