/*
 * Fills the eight service fields of FixedLayoutArticleContentViewController from the Dagger object
 * graph, then passes the same object to the binding for AbstractArticleContentViewController so
 * the inherited fields are filled too. The linker calls attach first, which resolves one binding
 * per field by key. getDependencies then reports all of them as members-injection dependencies,
 * and injectMembers reads each binding's value into the target. injectMembers relies on attach
 * having run, because every binding field stays null until then.
 */
package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.content.ContentFactory;
import com.elretor.destinations.content.MemoryManager;
import com.elretor.destinations.content.overlays.OverlayFactory;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FixedLayoutArticleContentViewController$$InjectAdapter extends Binding<FixedLayoutArticleContentViewController> implements MembersInjector<FixedLayoutArticleContentViewController> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<ContentFactory> _contentFactory;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<AbstractArticleContentViewController> supertype;

  public FixedLayoutArticleContentViewController$$InjectAdapter() {
    // The provide key is null and only a "members/" key is given, so this binding fills the fields
    // of a controller built elsewhere and cannot create one. The false argument marks it as not a
    // singleton.
    super(null, "members/com.elretor.destinations.collectionview.controller.FixedLayoutArticleContentViewController", false, FixedLayoutArticleContentViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the plain fully qualified type name, which matches the unqualified @Inject
    // fields. Passing the controller class as the requester lets linking errors name the class
    // that needed the binding.
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.elretor.destinations.utils.factories.ViewFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _contentFactory = (Binding<ContentFactory>)linker.requestBinding("com.elretor.destinations.content.ContentFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>)linker.requestBinding("com.elretor.destinations.content.overlays.OverlayFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.elretor.destinations.content.MemoryManager", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.elretor.destinations.utils.PreferencesService", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("com.elretor.destinations.collectionview.controller.ArticleViewUtils", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    // The superclass is requested by its "members/" key, not a provide key. The false flag lets
    // linking succeed even if the superclass declares no injectable members of its own.
    supertype = (Binding<AbstractArticleContentViewController>)linker.requestBinding("members/com.elretor.destinations.collectionview.controller.AbstractArticleContentViewController", FixedLayoutArticleContentViewController.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings are members-injection dependencies and none are get dependencies, because
    // the controller's fields are injected and its constructor is not.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FixedLayoutArticleContentViewController object) {
    // The fields are assigned directly, so they must stay visible to this package in the
    // controller. The superclass binding runs last, after this class's own fields are set.
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    supertype.injectMembers(object);
  }

}
