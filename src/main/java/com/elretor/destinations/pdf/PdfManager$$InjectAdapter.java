/*
 * Dagger binding that builds PdfManager and sets its injected BackgroundExecutor. attach resolves
 * the executor binding by key through the linker, getDependencies reports that binding as a
 * members-injection dependency, and get constructs the manager and then calls injectMembers.
 */
package com.elretor.destinations.pdf;

import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that injects members annotated with {@code @Inject}. This binding injects members whose
 * {@code @Inject} annotations were discovered at compile-time. This avoids the need to use
 * reflection.
 */
@SuppressWarnings("all")
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    super("com.elretor.destinations.pdf.PdfManager", "members/com.elretor.destinations.pdf.PdfManager", true, PdfManager.class);
  }

  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", PdfManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override public PdfManager get() {
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PdfManager object) {
    // The executor has to be set before initTaskScheduler runs, because that method passes it to
    // the scheduler; in the other order the scheduler would get a null executor.
    object._backgroundExecutor = _backgroundExecutor.get();
    object.initTaskScheduler();
  }

}
