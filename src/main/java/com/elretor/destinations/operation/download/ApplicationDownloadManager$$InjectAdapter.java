package com.elretor.destinations.operation.download;

import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.operation.OperationManager;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder<ApplicationDownloadManager>} implementation which satisfies
 * Dagger's infrastructure requirements including: - Injecting the
 * ApplicationDownloadManager constructor {@code @Inject()}
 *
 * @generated
 */
public final class ApplicationDownloadManager$$InjectAdapter extends Binding<ApplicationDownloadManager> implements Provider<ApplicationDownloadManager> {
  private Binding<ThreadUtils> threadUtils;

  private Binding<PinManager> pinManager;

  private Binding<OperationManager> operationManager;

  public ApplicationDownloadManager$$InjectAdapter() {
    super("com.elretor.destinations.operation.download.ApplicationDownloadManager", "members/com.elretor.destinations.operation.download.ApplicationDownloadManager", true, ApplicationDownloadManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class, getClass().getClassLoader());
    pinManager = (Binding<PinManager>) linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinManager", ApplicationDownloadManager.class, getClass().getClassLoader());
    operationManager = (Binding<OperationManager>) linker.requestBinding("com.elretor.destinations.operation.OperationManager", ApplicationDownloadManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve bindings from a linker.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(threadUtils);
    getBindings.add(pinManager);
    getBindings.add(operationManager);
  }

  /**
   * Returns a new ApplicationDownloadManager constructed with the
   * dependencies of its {@code @Inject} annotated constructor.
   */
  @Override
  public ApplicationDownloadManager get() {
    ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get(), pinManager.get(), operationManager.get());
    return result;
  }
}
