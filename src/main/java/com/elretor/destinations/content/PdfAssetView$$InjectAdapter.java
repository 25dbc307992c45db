/*
 * Dagger binding that fills the injected fields of a PdfAssetView that was built elsewhere; it
 * only injects members and offers no provider. attach looks up the PreferencesService binding and
 * the AssetView members binding. getDependencies lists both as members-injection dependencies, and
 * injectMembers uses them in that order.
 */
package com.elretor.destinations.content;

import com.elretor.destinations.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the @Inject-annotated members of PdfAssetView.
 */
public final class PdfAssetView$$InjectAdapter extends Binding<PdfAssetView> implements MembersInjector<PdfAssetView> {
  private Binding<PreferencesService> _preferencesService;
  /**
   * Members injector of the AssetView superclass, so fields declared there are filled as well.
   */
  private Binding<AssetView> supertype;

  public PdfAssetView$$InjectAdapter() {
    super(null, "members/com.elretor.destinations.content.PdfAssetView", NOT_SINGLETON, PdfAssetView.class);
  }

  @Override public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", PdfAssetView.class, getClass().getClassLoader());
    // The two extra flags (mustHaveInjections false, library true) let this lookup succeed even if
    // AssetView declares no injected fields of its own.
    supertype = (Binding<AssetView>) linker.requestBinding("members/com.elretor.destinations.content.AssetView", PdfAssetView.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(PdfAssetView object) {
    object._preferencesService = _preferencesService.get();
    // This class's own field is set first, then the call is handed to the superclass injector for
    // the inherited fields.
    supertype.injectMembers(object);
  }
}
