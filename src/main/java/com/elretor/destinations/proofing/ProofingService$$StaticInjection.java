/*
 * Fills ProofingService's static _proofingUtils field: attach asks the linker for the
 * ProofingUtils binding, and inject later stores that binding's instance, so inject depends on
 * attach having run first.
 */
package com.elretor.destinations.proofing;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ProofingService$$StaticInjection extends StaticInjection {
  private Binding<ProofingUtils> _proofingUtils;

  @Override public void attach(Linker linker) {
    _proofingUtils = (Binding<ProofingUtils>) linker.requestBinding(
        "com.elretor.destinations.proofing.ProofingUtils", ProofingService.class,
        getClass().getClassLoader());
  }

  @Override public void inject() {
    ProofingService._proofingUtils = _proofingUtils.get();
  }
}
