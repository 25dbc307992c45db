/*
 * Lets the dependency injector build ChromeCustomization and fill its two injected fields. The
 * linker calls attach to look up the FontUtils and ChromeParser bindings by key. getDependencies
 * then reports them as member-injection dependencies. get constructs the object and copies the
 * resolved instances into its package-visible fields, so attach must run before get or
 * injectMembers.
 */
package com.elretor.destinations.chrome;

import com.elretor.destinations.utils.FontUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@link ChromeCustomization}.
 */
public final class ChromeCustomization$$InjectAdapter extends Binding<ChromeCustomization>
    implements MembersInjector<ChromeCustomization>, Provider<ChromeCustomization> {

  private Binding<FontUtils> _fontUtils;
  private Binding<ChromeParser> _chromeParser;

  public ChromeCustomization$$InjectAdapter() {
    // The two keys name the provided type and its member-injection form; true marks the binding as
    // a singleton, matching the class annotation.
    super("com.elretor.destinations.chrome.ChromeCustomization", "members/com.elretor.destinations.chrome.ChromeCustomization", true, ChromeCustomization.class);
  }

  @Override
  public void attach(Linker linker) {
    this._fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elretor.destinations.utils.FontUtils", ChromeCustomization.class, getClass().getClassLoader());
    this._chromeParser = (Binding<ChromeParser>) linker.requestBinding("com.elretor.destinations.chrome.ChromeParser", ChromeCustomization.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(this._fontUtils);
    injectMembersBindings.add(this._chromeParser);
  }

  @Override
  public ChromeCustomization get() {
    ChromeCustomization result = new ChromeCustomization();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ChromeCustomization object) {
    // Each get on a singleton binding hands back the one shared instance rather than a new one.
    object._fontUtils = this._fontUtils.get();
    object._chromeParser = this._chromeParser.get();
  }

}
