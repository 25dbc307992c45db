/*
 * Dagger binding that builds PurgeManager through its constructor. attach asks the linker for a
 * binding for each of the five constructor dependencies, getDependencies reports them so the graph
 * can link them, and get builds the object from their values. attach must run before get, since
 * get reads the fields attach fills.
 */
package com.elretor.destinations.operation.purge;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PurgeManager$$InjectAdapter extends Binding<PurgeManager> implements Provider<PurgeManager> {
  private Binding<SettingsService> settingsService;
  private Binding<BackgroundExecutor> executor;
  private Binding<OperationFactory> operationFactory;
  private Binding<FileUtils> fileUtils;
  private Binding<DatabaseUtils> databaseUtils;

  public PurgeManager$$InjectAdapter() {
    super("com.elretor.destinations.operation.purge.PurgeManager", "members/com.elretor.destinations.operation.purge.PurgeManager", true, PurgeManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and PurgeManager.class is named as the type
    // requiring it. The cast is unchecked, so the key and field type must agree.
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", PurgeManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", PurgeManager.class, getClass().getClassLoader());
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", PurgeManager.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.destinations.utils.FileUtils", PurgeManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elretor.destinations.utils.DatabaseUtils", PurgeManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(settingsService);
    getBindings.add(executor);
    getBindings.add(operationFactory);
    getBindings.add(fileUtils);
    getBindings.add(databaseUtils);
  }

  @Override
  public PurgeManager get() {
    // Argument order must match the PurgeManager constructor: settings, executor, operation
    // factory, file utils, database utils. Each call builds a new instance.
    PurgeManager result = new PurgeManager(settingsService.get(), executor.get(), operationFactory.get(), fileUtils.get(), databaseUtils.get());
    return result;
  }
}
