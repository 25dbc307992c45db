/*
 * Supplies OperationManager to the Dagger object graph by constructor injection. attach resolves a
 * binding for each of the four constructor arguments, getDependencies reports them to the graph,
 * and get builds an instance from their values. attach must run before get, because the binding
 * fields stay null until it does.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.utils.ActivityLifecycleService;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.TimeUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.elretor.destinations.operation.OperationManager}.
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager>
    implements Provider<OperationManager> {

  // Methods/Fields for injected types
  private Binding<BackgroundExecutor> executor;
  /**
   * These fields are filled only by attach, and each holds one constructor argument that get
   * passes on.
   */
  private Binding<NetworkUtils> networkUtils;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<TimeUtils> timeUtils;

  public OperationManager$$InjectAdapter() {
    // The first key names the provided type and the second its members-injection key; the
    // singleton flag matches the @Singleton annotation on the class.
    super("com.elretor.destinations.operation.OperationManager",
          "members/com.elretor.destinations.operation.OperationManager",
          /*singleton=*/true,
          OperationManager.class);
  }

  /**
   * Links together the class bindings that need to be injected.
   * This method is invoked by the {@link dagger.internal.Linker}.
   */
  @Override
  public void attach(Linker linker) {
    // Each binding is requested by its fully qualified class name, with OperationManager named as
    // the type that requires it and this class's loader used to load it.
    this.executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "com.elretor.destinations.utils.concurrent.BackgroundExecutor",
        OperationManager.class,
        getClass().getClassLoader());
    this.networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
        "com.elretor.destinations.utils.NetworkUtils",
        OperationManager.class,
        getClass().getClassLoader());
    this.activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding(
        "com.elretor.destinations.utils.ActivityLifecycleService",
        OperationManager.class,
        getClass().getClassLoader());
    this.timeUtils = (Binding<TimeUtils>) linker.requestBinding(
        "com.elretor.destinations.utils.TimeUtils",
        OperationManager.class,
        getClass().getClassLoader());
  }

  /**
   * Adds this dependencies to the specified set.
   */
  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // All four go into getBindings and none into injectMembersBindings, since OperationManager
    // takes every dependency through its constructor.
    getBindings.add(executor);
    getBindings.add(networkUtils);
    getBindings.add(activityLifecycleService);
    getBindings.add(timeUtils);
  }

  /**
   * Returns the fully injected {@link com.elretor.destinations.operation.OperationManager} instance.
   */
  @Override
  public OperationManager get() {
    // Arguments are passed in the constructor's order: executor, network utilities, activity
    // lifecycle service, time utilities.
    OperationManager result = new OperationManager(executor.get(), networkUtils.get(), activityLifecycleService.get(), timeUtils.get());
    return result;
  }
}
