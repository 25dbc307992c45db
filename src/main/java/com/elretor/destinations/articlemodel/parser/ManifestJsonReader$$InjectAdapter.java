package com.elretor.destinations.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation for
 * {@link com.elretor.destinations.articlemodel.parser.ManifestJsonReader}.
 */
public final class ManifestJsonReader$$InjectAdapter extends Binding<ManifestJsonReader> implements MembersInjector<ManifestJsonReader>, Provider<ManifestJsonReader> {
  private Binding<ManifestJsonParser> _manifestJsonParser;

  public ManifestJsonReader$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, a singleton flag matching
    // @Singleton on the class, and the class that requires the binding.
    super("com.elretor.destinations.articlemodel.parser.ManifestJsonReader", "members/com.elretor.destinations.articlemodel.parser.ManifestJsonReader", true, ManifestJsonReader.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @Override
  public void attach(Linker linker) {
    // This must run before get or injectMembers, because until then _manifestJsonParser is null.
    _manifestJsonParser = (Binding<ManifestJsonParser>) linker.requestBinding("com.elretor.destinations.articlemodel.parser.ManifestJsonParser", ManifestJsonReader.class, getClass().getClassLoader());
  }

  /**
   * Used internally to obtain dependency information.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // ManifestJsonParser is listed as a members-injection dependency because it arrives through a
    // field, not through the constructor.
    injectMembersBindings.add(_manifestJsonParser);
  }

  /**
   * Returns the fully injected instance.
   * @see dagger.internal.Binding#get()
   */
  @Override
  public ManifestJsonReader get() {
    // The no-arg constructor leaves _manifestJsonParser unset, and injectMembers fills it before
    // the instance is returned.
    ManifestJsonReader result = new ManifestJsonReader();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   *
   * @param object An object of type com.elretor.destinations.articlemodel.parser.ManifestJsonReader
   */
  @Override
  public void injectMembers(ManifestJsonReader object) {
    object._manifestJsonParser = _manifestJsonParser.get();
  }
}
