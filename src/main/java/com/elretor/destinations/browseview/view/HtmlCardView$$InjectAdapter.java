/*
 * Dagger members-only binding that fills the injected fields of an existing HtmlCardView. The
 * linker calls attach first, which looks up one binding per field by fully qualified type name.
 * getDependencies then reports those bindings so the graph can check and link them. injectMembers
 * runs only after linking: it copies each binding's value into the view's package-private fields,
 * then hands the same object to the CardView members binding so the superclass fields are filled
 * too.
 */
package com.elretor.destinations.browseview.view;

import com.elretor.destinations.collectionview.controller.ArticleViewUtils;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationManager;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.ViewUtils;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dependency Injection helper class for
 * {@link com.elretor.destinations.browseview.view.HtmlCardView}
 */
public final class HtmlCardView$$InjectAdapter extends Binding<HtmlCardView> implements MembersInjector<HtmlCardView> {
  /**
   * Each of these stays null until attach runs, so injectMembers fails if it is called on an
   * unlinked adapter.
   */
  private Binding<OperationManager> _operationManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ViewUtils> _viewUtils;
  /**
   * The members binding of the superclass; injectMembers uses it only to inject CardView's own
   * fields, never to create an instance.
   */
  private Binding<CardView> supertype;

  public HtmlCardView$$InjectAdapter() {
    // A null provide key plus a "members/" key make this a members-only, non-singleton binding: it
    // can inject an HtmlCardView that already exists but cannot construct one.
    super(null, "members/com.elretor.destinations.browseview.view.HtmlCardView", false, HtmlCardView.class);
  }

  @Override
  public void attach(Linker linker) {
    // HtmlCardView is passed as the class that needs the binding, and this adapter's class loader
    // is used to resolve the key, a fully qualified type name.
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.elretor.destinations.operation.OperationManager", HtmlCardView.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", HtmlCardView.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.elretor.destinations.collectionview.controller.ArticleViewUtils", HtmlCardView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", HtmlCardView.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elretor.destinations.operation.purge.PurgeManager", HtmlCardView.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elretor.destinations.utils.SharedResourceUtils", HtmlCardView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.destinations.utils.NetworkUtils", HtmlCardView.class, getClass().getClassLoader());
    _viewUtils = (Binding<ViewUtils>) linker.requestBinding("com.elretor.destinations.utils.ViewUtils", HtmlCardView.class, getClass().getClassLoader());
    // The "members/" prefix asks for CardView's field injector rather than a provider of CardView
    // objects.
    supertype = (Binding<CardView>) linker.requestBinding("members/com.elretor.destinations.browseview.view.CardView", HtmlCardView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings go into the members set and none into getBindings, since this adapter only
    // injects fields and provides nothing.
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_viewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlCardView object) {
    // Subclass fields are assigned first and the supertype is injected last; each get() returns
    // whatever its own binding yields.
    object._operationManager = _operationManager.get();
    object._operationFactory = _operationFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._networkUtils = _networkUtils.get();
    object._viewUtils = _viewUtils.get();
    supertype.injectMembers(object);
  }

}
