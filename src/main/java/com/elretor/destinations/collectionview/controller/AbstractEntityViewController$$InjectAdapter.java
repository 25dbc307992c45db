/*
 * Fills the three @Inject fields of AbstractEntityViewController from a Dagger object graph.
 * attach looks up a binding for each field type by its class-name key. getDependencies reports
 * those bindings as members-injection dependencies so the graph links them. injectMembers copies
 * each binding's value into the matching field. attach must run before injectMembers, because the
 * binding fields stay null until it does.
 */
package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for {@link AbstractEntityViewController}.
 */
public final class AbstractEntityViewController$$InjectAdapter extends
        Binding<AbstractEntityViewController> implements MembersInjector<AbstractEntityViewController> {
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<PreferencesService> _preferencesService;
  private Binding<ChromeCustomization> _chromeCustomization;

  public AbstractEntityViewController$$InjectAdapter() {
    // A null provide key together with a "members/" key means this binding only injects fields
    // into an instance that already exists and never constructs one.
    super(null, "members/com.elretor.destinations.collectionview.controller.AbstractEntityViewController", NOT_SINGLETON, AbstractEntityViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.elretor.destinations.auth.AuthenticationModel", AbstractEntityViewController.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", AbstractEntityViewController.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", AbstractEntityViewController.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_chromeCustomization);
  }

  @Override
  public void injectMembers(AbstractEntityViewController object) {
    object._authenticationModel = _authenticationModel.get();
    object._preferencesService = _preferencesService.get();
    object._chromeCustomization = _chromeCustomization.get();
  }
}
