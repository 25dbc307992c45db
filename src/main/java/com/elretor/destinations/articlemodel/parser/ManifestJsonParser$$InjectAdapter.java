package com.elretor.destinations.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation for
 * {@link com.elretor.destinations.articlemodel.parser.ManifestJsonParser}.
 */
public final class ManifestJsonParser$$InjectAdapter extends Binding<ManifestJsonParser> implements MembersInjector<ManifestJsonParser>, Provider<ManifestJsonParser> {
  private Binding<JsonFactory> _jsonFactory;

  public ManifestJsonParser$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, a singleton flag matching
    // @Singleton on the class, and the class that requires the binding.
    super("com.elretor.destinations.articlemodel.parser.ManifestJsonParser", "members/com.elretor.destinations.articlemodel.parser.ManifestJsonParser", true, ManifestJsonParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @Override
  public void attach(Linker linker) {
    // This must run before get or injectMembers, because until then _jsonFactory is null.
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ManifestJsonParser.class, getClass().getClassLoader());
  }

  /**
   * Used internally to obtain dependency information.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // JsonFactory is listed as a members-injection dependency because it arrives through a field,
    // not through the constructor.
    injectMembersBindings.add(_jsonFactory);
  }

  /**
   * Returns the fully injected instance.
   * @see dagger.internal.Binding#get()
   */
  @Override
  public ManifestJsonParser get() {
    // The no-arg constructor leaves _jsonFactory unset, and injectMembers fills it before the
    // instance is returned.
    ManifestJsonParser result = new ManifestJsonParser();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   *
   * @param object An object of type com.elretor.destinations.articlemodel.parser.ManifestJsonParser
   */
  @Override
  public void injectMembers(ManifestJsonParser object) {
    object._jsonFactory = _jsonFactory.get();
  }
}
