package com.elretor.destinations.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static fields of {@code PdfUtils}.
 */
public final class PdfUtils$$StaticInjection extends StaticInjection {
  private Binding<PreferencesService> _preferencesService;

  /**
   * Requests the bindings needed for the static fields.
   */
  @Override public void attach(Linker linker) {
    // attach() must run before inject(); otherwise this binding is still null when inject() reads
    // it.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", PdfUtils.class, getClass().getClassLoader());
  }

  /**
   * Assigns dependencies into their respective static fields.
   */
  @Override public void inject() {
    // Writes the one static field shared by every PdfUtils caller.
    PdfUtils._preferencesService = _preferencesService.get();
  }
}
