/*
 * Dagger 1 binding that builds and fills in a PreflightModel for the object graph. The linker
 * first calls attach to resolve one binding per injected field. getDependencies then reports those
 * bindings so the graph can link them, and only after that can get or injectMembers run, since
 * both call get on them. get builds the model with its no-argument constructor and then assigns
 * all seven fields. The true flag passed to the superclass marks the binding as a singleton.
 */
package com.elretor.destinations.preflightview;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.utils.AmasParser;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightModel$$InjectAdapter extends Binding<PreflightModel> implements Provider<PreflightModel>, MembersInjector<PreflightModel> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<AmasParser> _amasParser;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PreferencesService> _preferencesService;

  public PreflightModel$$InjectAdapter() {
    // The provide key is the plain class name, and the members key carries the members/ prefix,
    // which lets the linker tell a request for an instance apart from a request to inject fields
    // only.
    super("com.elretor.destinations.preflightview.PreflightModel", "members/com.elretor.destinations.preflightview.PreflightModel", true, PreflightModel.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup is keyed by the dependency's fully qualified class name and names PreflightModel
    // as the requester. The returned bindings are only read through get later, in injectMembers,
    // once linking has finished.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", PreflightModel.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elretor.destinations.utils.HttpUtils", PreflightModel.class, getClass().getClassLoader());
    _amasParser = (Binding<AmasParser>) linker.requestBinding("com.elretor.destinations.utils.AmasParser", PreflightModel.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", PreflightModel.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory", PreflightModel.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.destinations.persistence.PersistenceManager", PreflightModel.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", PreflightModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into the get set, because the model
    // receives them by field assignment rather than as constructor arguments.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_amasParser);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public PreflightModel get() {
    // Construction and injection are separate steps: the no-argument constructor runs first, then
    // injectMembers assigns every field.
    PreflightModel result = new PreflightModel();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightModel object) {
    // Each get returns whatever the dependency's own binding yields, either a shared instance or a
    // new one, depending on how that type is bound.
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
    object._amasParser = _amasParser.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._persistenceManager = _persistenceManager.get();
    object._preferencesService = _preferencesService.get();
  }
}
