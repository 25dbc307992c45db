package com.elretor.destinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-based binding for {@code PdfUtils}.
 */
public final class PdfUtils$$InjectAdapter extends Binding<PdfUtils> implements Provider<PdfUtils> {

  /**
   * Creates a new {@code javax.inject.Provider}-binding to {@code PdfUtils}.
   */
  public PdfUtils$$InjectAdapter() {
    // Third argument false means the binding is not a singleton, so each get() yields a new
    // PdfUtils.
    super("com.elretor.destinations.utils.PdfUtils", "members/com.elretor.destinations.utils.PdfUtils", false, PdfUtils.class);
  }

  /** {@inheritDoc} */
  @Override public PdfUtils get() {
    PdfUtils result = new PdfUtils();

    return result;
  }
}
