/*
 * Sets ParallelActionTask's one injected field, its BackgroundExecutor, for Dagger. attach looks
 * up the executor binding through the linker, getDependencies reports it so it is linked, and
 * injectMembers then assigns its value to the task.
 */
package com.elretor.destinations.content.overlays.binding;

import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A '$$InjectAdapter' class for the {@code OverlayActionTasks$ParallelActionTask} type.
 * <p/>
 * <p/>
 * It provides a compile time proxy class for dependency injection.
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter
    extends
    Binding
        <OverlayActionTasks.ParallelActionTask>
    implements
    MembersInjector
        <OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    // The binding is members-only and not a singleton. It fills a task that is already built, as
    // ParallelActionTask's constructor does when it calls inject on the application graph.
    super(null, "members/com.elretor.destinations.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false,
        OverlayActionTasks.ParallelActionTask.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor",
        OverlayActionTasks.ParallelActionTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // The executor has to be set before the task runs, because runActions hands every sub-task to
    // it.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
