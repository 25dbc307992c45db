package com.elretor.destinations.downloadmanager;

import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DpsDownloadManager}.
 *
 * @generated
 */
public final class DpsDownloadManager$$InjectAdapter extends Binding<DpsDownloadManager>
    implements MembersInjector<DpsDownloadManager>, Provider<DpsDownloadManager> {
  private Binding<DpsDownloadRunnableFactory> _downloadRunnableFactory;
  private Binding<LoggingService> _loggingService;
  private Binding<NetworkUtils> _networkUtils;

  public DpsDownloadManager$$InjectAdapter() {
    super("com.elretor.destinations.downloadmanager.DpsDownloadManager", "members/com.elretor.destinations.downloadmanager.DpsDownloadManager", true, DpsDownloadManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   *
   * Although a Binding is linker-visible, you should never need to call
   * these methods from an application.
   */
  @Override
  public void attach(Linker linker) {
    _downloadRunnableFactory = (Binding<DpsDownloadRunnableFactory>) linker.requestBinding("com.elretor.destinations.downloadmanager.DpsDownloadRunnableFactory", DpsDownloadManager.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.elretor.destinations.logging.LoggingService", DpsDownloadManager.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.destinations.utils.NetworkUtils", DpsDownloadManager.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_downloadRunnableFactory);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_networkUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<DpsDownloadManager>}.
   */
  @Override
  public DpsDownloadManager get() {
    DpsDownloadManager result = new DpsDownloadManager();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} fields in the provided instance.
   */
  @Override
  public void injectMembers(DpsDownloadManager object) {
    object._downloadRunnableFactory = _downloadRunnableFactory.get();
    object._loggingService = _loggingService.get();
    object._networkUtils = _networkUtils.get();
  }
}
