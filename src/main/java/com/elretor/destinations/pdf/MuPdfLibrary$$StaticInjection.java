/*
 * Dagger static injection for MuPdfLibrary: attach looks up the BitmapPool binding through the
 * linker, and inject, which must come after attach, stores that instance in the static
 * MuPdfLibrary._bitmapPool field.
 */
package com.elretor.destinations.pdf;

import com.elretor.destinations.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.elretor.destinations.image.BitmapPool", MuPdfLibrary.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
