/*
 * Dagger binding that builds ConfigurationService. attach looks up the bindings for the parser,
 * the preferences factory and the HTTP helper by key. getDependencies reports them as
 * members-injection dependencies. get calls the no-argument constructor and then injectMembers,
 * which fills the three package-private fields from those bindings. The binding fields are only
 * set in attach, so the linker has to call it before get or injectMembers.
 */
package com.elretor.destinations.configuration;

import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a constructor and an injection of fields.
 */
public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService> implements MembersInjector<ConfigurationService>, Provider<ConfigurationService> {
  private Binding<ConfigurationParser> _configParser;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<HttpUtils> _httpUtils;

  public ConfigurationService$$InjectAdapter() {
    super("com.elretor.destinations.configuration.ConfigurationService", "members/com.elretor.destinations.configuration.ConfigurationService", true, ConfigurationService.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependencies. This method is only
   * called by the injector and should not be overridden nor called.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names without the members/ prefix, so each lookup asks for a
    // provided instance rather than members-only injection.
    _configParser = (Binding<ConfigurationParser>)linker.requestBinding("com.elretor.destinations.configuration.ConfigurationParser", ConfigurationService.class, getClass().getClassLoader());
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.elretor.destinations.utils.SharedPreferencesFactory", ConfigurationService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.elretor.destinations.utils.HttpUtils", ConfigurationService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are listed as members-injection dependencies because ConfigurationService receives
    // them through fields, not constructor parameters.
    injectMembersBindings.add(_configParser);
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public ConfigurationService get() {
    ConfigurationService result = new ConfigurationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationService object) {
    // Assigning these fields directly works only because they are package-private and this adapter
    // is in the same package.
    object._configParser = _configParser.get();
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._httpUtils = _httpUtils.get();
  }

}
