/*
 * Fills the injected fields of an ImageCardView from a Dagger 1 object graph. The linker first
 * calls attach, which looks up one binding for each injected type by its class-name key, plus a
 * members binding for the CardView superclass. getDependencies then reports all of them so the
 * graph can link them. injectMembers reads each binding with get, writes the results straight into
 * the view's package-private fields, and then passes the same object to the superclass binding.
 * attach must run before the other two methods, because every binding field stays null until it
 * does.
 */
package com.elretor.destinations.browseview.view;

import com.elretor.destinations.analytics.ArticleEvents;
import com.elretor.destinations.analytics.BannerEvents;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationManager;
import com.elretor.destinations.operation.download.ApplicationDownloadManager;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class representing a compile-time generated class which is capable of injecting dependencies
 * into a field annotated with {@link Inject}.
 */
public final class ImageCardView$$InjectAdapter extends Binding<ImageCardView> implements MembersInjector<ImageCardView> {
  /**
   * One binding for each of the twelve injected fields of ImageCardView; each is assigned in
   * attach and read in injectMembers.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<FontUtils> _fontUtils;
  private Binding<OperationManager> _operationManager;
  private Binding<ApplicationDownloadManager> _downloadManager;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<OperationFactory> _operationFactory;
  /**
   * Members binding for CardView, so fields declared on the superclass are filled by CardView's
   * own injector rather than here.
   */
  private Binding<CardView> supertype;

  public ImageCardView$$InjectAdapter() {
    // No provide key is passed, so this binding can only inject the fields of a view that already
    // exists and never constructs one; false marks it as not a singleton.
    super(null, "members/com.elretor.destinations.browseview.view.ImageCardView", false, ImageCardView.class);
  }

  /*
   * (non-Javadoc)
   * @see dagger.internal.Binding#attach(dagger.internal.Linker)
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, ImageCardView.class is named as the requester,
    // and this adapter's class loader is used to resolve the binding.
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elretor.destinations.configuration.SettingsService", ImageCardView.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.elretor.destinations.utils.PreferencesService", ImageCardView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", ImageCardView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", ImageCardView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>)linker.requestBinding("com.elretor.destinations.analytics.CollectionEvents", ImageCardView.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>)linker.requestBinding("com.elretor.destinations.analytics.ArticleEvents", ImageCardView.class, getClass().getClassLoader());
    _bannerEvents = (Binding<BannerEvents>)linker.requestBinding("com.elretor.destinations.analytics.BannerEvents", ImageCardView.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>)linker.requestBinding("com.elretor.destinations.utils.FontUtils", ImageCardView.class, getClass().getClassLoader());
    _operationManager = (Binding<OperationManager>)linker.requestBinding("com.elretor.destinations.operation.OperationManager", ImageCardView.class, getClass().getClassLoader());
    _downloadManager = (Binding<ApplicationDownloadManager>)linker.requestBinding("com.elretor.destinations.operation.download.ApplicationDownloadManager", ImageCardView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", ImageCardView.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.elretor.destinations.operation.OperationFactory", ImageCardView.class, getClass().getClassLoader());
    // The members/ prefix asks for an injector of CardView's fields rather than a provider of a
    // CardView instance.
    supertype = (Binding<CardView>)linker.requestBinding("members/com.elretor.destinations.browseview.view.CardView", ImageCardView.class, getClass().getClassLoader(), false, true);
  }

  /*
   * (non-Javadoc)
   * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into the get set, because this
    // adapter only injects fields; a binding left out here is not reported to the graph as a
    // dependency.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  /*
   * (non-Javadoc)
   * @see dagger.MembersInjector#injectMembers(java.lang.Object)
   */
  @Override
  public void injectMembers(ImageCardView object) {
    // Writes go directly to the view's fields, which is why those fields are package-private in
    // ImageCardView and not private.
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._fontUtils = _fontUtils.get();
    object._operationManager = _operationManager.get();
    object._downloadManager = _downloadManager.get();
    object._deviceUtils = _deviceUtils.get();
    object._operationFactory = _operationFactory.get();
    // Superclass fields are injected last, on the same object; ImageCardView calls inject after
    // super(), so CardView's constructor has already run before any of these fields is set.
    supertype.injectMembers(object);
  }

}
