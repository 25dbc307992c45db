/*
 * Fills ContentElement's static object cache. attach requests the ModelObjectCache binding, and
 * inject stores its value in the static field that queryById's cache lookup reads.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.persistence.ModelObjectCache;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ContentElement$$StaticInjection extends StaticInjection {
  private Binding<ModelObjectCache> _modelObjectCache;

  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.elretor.destinations.persistence.ModelObjectCache", ContentElement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    ContentElement._modelObjectCache = _modelObjectCache.get();
  }
}
