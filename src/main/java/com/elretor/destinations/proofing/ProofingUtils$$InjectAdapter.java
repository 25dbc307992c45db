package com.elretor.destinations.proofing;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<ProofingUtils>} which also implements {@code Provider} for
 * injecting an instance.
 */
public final class ProofingUtils$$InjectAdapter extends Binding<ProofingUtils> implements Provider<ProofingUtils> {

  public ProofingUtils$$InjectAdapter() {
    super("com.elretor.destinations.proofing.ProofingUtils", "members/com.elretor.destinations.proofing.ProofingUtils", true, com.elretor.destinations.proofing.ProofingUtils.class);
  }

  /**
   * Returns a new instance of {@code ProofingUtils} created with the no-arg constructor.
   */
  @Override
  public ProofingUtils get() {
    com.elretor.destinations.proofing.ProofingUtils result = new com.elretor.destinations.proofing.ProofingUtils();
    return result;
  }

}
