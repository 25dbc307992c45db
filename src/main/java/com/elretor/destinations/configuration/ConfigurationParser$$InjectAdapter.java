package com.elretor.destinations.configuration;

import com.elretor.destinations.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a constructor, members and super class injections.
 * In this type of bindings, the constructor is used to create an instance,
 * then the members are injected and then any injections for the super classes.
 * This expects that the constructors are annotated with {@literal @}Inject.
 */
public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser> implements MembersInjector<ConfigurationParser>, Provider<ConfigurationParser> {
  /**
   * ConfigurationParser has no injected fields of its own, so member injection only covers what
   * BaseXmlParser declares.
   */
  private Binding<BaseXmlParser> supertype;

  public ConfigurationParser$$InjectAdapter() {
    // The provider key and members key are the class name, the latter with the members/ prefix.
    // The true flag marks the binding as a singleton, matching @Singleton.
    super("com.elretor.destinations.configuration.ConfigurationParser", "members/com.elretor.destinations.configuration.ConfigurationParser", true, ConfigurationParser.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependencies. This method is only
   * called by the injector and should not be overridden nor called.
   */
  @Override
  public void attach(Linker linker) {
    // This requests a members binding, not a provider, because only the superclass's fields are
    // injected into an instance built here.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.elretor.destinations.utils.BaseXmlParser", ConfigurationParser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationParser get() {
    ConfigurationParser result = new ConfigurationParser();
    // Members are injected after construction, so none of them can be used inside the constructor.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationParser object) {
    supertype.injectMembers(object);

  }

}
