package com.elretor.destinations.downloadmanager;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link DpsDownloadRunnableFactory}.
 *
 * @generated
 */
public final class DpsDownloadRunnableFactory$$InjectAdapter extends Binding<DpsDownloadRunnableFactory>
    implements Provider<DpsDownloadRunnableFactory> {

  public DpsDownloadRunnableFactory$$InjectAdapter() {
    super("com.elretor.destinations.downloadmanager.DpsDownloadRunnableFactory", "members/com.elretor.destinations.downloadmanager.DpsDownloadRunnableFactory", true, DpsDownloadRunnableFactory.class);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<DpsDownloadRunnableFactory>}.
   */
  @Override
  public DpsDownloadRunnableFactory get() {
    DpsDownloadRunnableFactory result = new DpsDownloadRunnableFactory();
    return result;
  }
}
