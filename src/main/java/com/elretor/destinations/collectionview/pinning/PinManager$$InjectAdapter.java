/*
 * Supplies PinManager instances to a Dagger object graph by resolving one binding per PinManager
 * constructor argument. attach fetches these bindings from the Linker, getDependencies reports
 * them so the graph can link them, and get builds a PinManager from their current values. attach
 * must run before getDependencies or get, because the binding fields stay null until then.
 */
package com.elretor.destinations.collectionview.pinning;

import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.ActivityLifecycleService;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.ExceptionUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class PinManager$$InjectAdapter extends Binding<PinManager> implements Provider<PinManager> {
  /**
   * Each field holds one PinManager constructor dependency and is null until attach runs.
   */
  private Binding<OperationFactory> operationFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<SignalFactory> signalFactory;
  private Binding<NetworkUtils> networkUtils;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<DatabaseUtils> databaseUtils;
  private Binding<PreferencesService> preferenceService;
  private Binding<CollectionEvents> collectionEvents;
  private Binding<ExceptionUtils> exceptionUtils;
  private Binding<PinUtils> pinUtils;
  private Binding<ThreadUtils> threadUtils;

  public PinManager$$InjectAdapter() {
    // The arguments give the provide key (the fully qualified class name), the members key (the
    // same name with a "members/" prefix), a singleton flag of true that matches PinManager's
    // @Singleton scope, and PinManager.class as the requester.
    super("com.elretor.destinations.collectionview.pinning.PinManager", "members/com.elretor.destinations.collectionview.pinning.PinManager", true, PinManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and PinManager.class is named as the type that
    // requires the binding; the cast is unchecked because requestBinding returns a raw Binding.
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", PinManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", PinManager.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", PinManager.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.destinations.utils.NetworkUtils", PinManager.class, getClass().getClassLoader());
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elretor.destinations.utils.ActivityLifecycleService", PinManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elretor.destinations.utils.DatabaseUtils", PinManager.class, getClass().getClassLoader());
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", PinManager.class, getClass().getClassLoader());
    collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.elretor.destinations.analytics.CollectionEvents", PinManager.class, getClass().getClassLoader());
    exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.elretor.destinations.utils.ExceptionUtils", PinManager.class, getClass().getClassLoader());
    pinUtils = (Binding<PinUtils>) linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinUtils", PinManager.class, getClass().getClassLoader());
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", PinManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eleven bindings go into getBindings. Nothing is added to injectMembersBindings, because
    // this adapter injects no fields.
    getBindings.add(operationFactory);
    getBindings.add(executor);
    getBindings.add(signalFactory);
    getBindings.add(networkUtils);
    getBindings.add(activityLifecycleService);
    getBindings.add(databaseUtils);
    getBindings.add(preferenceService);
    getBindings.add(collectionEvents);
    getBindings.add(exceptionUtils);
    getBindings.add(pinUtils);
    getBindings.add(threadUtils);
  }

  @Override
  public PinManager get() {
    // The arguments follow PinManager's constructor parameter order exactly; every type is
    // distinct, so a reordering fails to compile. Each call builds a new instance whose
    // constructor registers network and activity handlers and schedules background work, so reuse
    // of one instance relies on the singleton flag passed to super.
    PinManager result = new PinManager(operationFactory.get(), executor.get(), signalFactory.get(), networkUtils.get(), activityLifecycleService.get(), databaseUtils.get(), preferenceService.get(), collectionEvents.get(), exceptionUtils.get(), pinUtils.get(), threadUtils.get());
    return result;
  }

}
