/*
 * Describes to Dagger 1's runtime what ApplicationModule contributes: the entry-point keys the
 * graph may serve, the classes whose static fields it fills, and one Binding per provide method.
 * When a graph is built, Dagger creates this adapter, reads the arrays passed to the super
 * constructor, then calls getBindings with the module instance, which registers eight
 * ProvidesBinding subclasses under string keys. Each binding keeps that module instance and calls
 * the matching provide method from get(). The two bindings that take a parameter first receive
 * attach, which fetches the dependency's binding from the Linker, so their get() relies on linking
 * having run. Every key is a fully qualified type name, with a members/ prefix when it names
 * injection into a class's members.
 */
package com.elretor.destinations;

import android.content.Context;
import android.content.res.Resources;

import com.elretor.destinations.analytics.metrics.ReferralMetrics;
import com.elretor.destinations.auth.AuthenticationProvider;
import com.elretor.destinations.content.overlays.AnimatorSetFactory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.purchasing.GooglePlayPurchasingService;
import com.elretor.destinations.purchasing.PurchasingService;
import com.fasterxml.jackson.core.JsonFactory;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manager of modules and provides adapters allowing for proper linking and instance provision
 * of types served by {@code @Provides} methods of ApplicationModule. Written in the form
 * dagger-compiler 1.2.5 generates, since Dagger cannot load a module without it.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * Entry points the graph accepts, one per class it must be able to inject or hand out. A
   * members/ entry such as members/com.elretor.destinations.utils.HttpUtils is the key Dagger
   * checks for that class. The entry without the prefix,
   * com.elretor.destinations.auth.AuthenticationProvider, is matched against the plain type key
   * instead. Nested classes use the binary name with a dollar sign, so
   * OverlayActionTasks.OpenLinkActionTask becomes OverlayActionTasks$OpenLinkActionTask. A dotted
   * spelling would be a different string and would match nothing.
   */
  private static final String[] INJECTS = {
    "members/com.elretor.destinations.InAppBrowserActivity",
    "members/com.elretor.destinations.analytics.AnalyticsAppEvents",
    "members/com.elretor.destinations.analytics.OverlayTracker",
    "members/com.elretor.destinations.analytics.VideoOverlayTracker",
    "members/com.elretor.destinations.auth.AuthenticationHandler",
    "members/com.elretor.destinations.auth.AuthenticationModel",
    "com.elretor.destinations.auth.AuthenticationProvider",
    "members/com.elretor.destinations.auth.NativeAuthenticationFragment",
    "members/com.elretor.destinations.auth.WebViewAuthenticationFragment",
    "members/com.elretor.destinations.browseview.view.BrowseView",
    "members/com.elretor.destinations.browseview.view.HtmlCardView",
    "members/com.elretor.destinations.browseview.view.HtmlCardWebView",
    "members/com.elretor.destinations.browseview.view.ImageCardView",
    "members/com.elretor.destinations.browseview.view.UpdatePill",
    "members/com.elretor.destinations.collectionview.CollectionActivity",
    "members/com.elretor.destinations.collectionview.CollectionFragment",
    "members/com.elretor.destinations.collectionview.controller.ArticleViewController",
    "members/com.elretor.destinations.collectionview.controller.BrowseViewController",
    "members/com.elretor.destinations.collectionview.controller.CollectionViewController",
    "members/com.elretor.destinations.collectionview.controller.FixedLayoutArticleContentViewController",
    "members/com.elretor.destinations.collectionview.controller.HtmlArticleContentViewController",
    "members/com.elretor.destinations.collectionview.controller.NavigationController",
    "members/com.elretor.destinations.collectionview.controller.PdfFitWidthArticleContentViewController",
    "members/com.elretor.destinations.collectionview.drawer.DrawerItemHolder",
    "members/com.elretor.destinations.collectionview.drawer.DrawerView",
    "members/com.elretor.destinations.collectionview.model.AbstractContentViewModel",
    "members/com.elretor.destinations.collectionview.model.VideoOverlayViewModel",
    "members/com.elretor.destinations.collectionview.paywall.MeteringDwellManager",
    "members/com.elretor.destinations.collectionview.paywall.PaywallDialogFragment",
    "members/com.elretor.destinations.collectionview.pinning.PinCollectionDialogFragment",
    "members/com.elretor.destinations.collectionview.pinning.PinNotificationService",
    "members/com.elretor.destinations.collectionview.view.CollectionDrawerLayout",
    "members/com.elretor.destinations.collectionview.view.InvalidateLifecycleButton",
    "members/com.elretor.destinations.collectionview.view.OperationProgressBar",
    "members/com.elretor.destinations.collectionview.view.OperationProgressWheel",
    "members/com.elretor.destinations.collectionview.view.SplashScreenView",
    "members/com.elretor.destinations.configuration.ConfigurationService",
    "members/com.elretor.destinations.configuration.SettingsService",
    "members/com.elretor.destinations.content.AssetView",
    "members/com.elretor.destinations.content.HtmlAssetView",
    "members/com.elretor.destinations.content.MediaPlaybackManager",
    "members/com.elretor.destinations.content.MemoryManager",
    "members/com.elretor.destinations.content.PdfAssetView",
    "members/com.elretor.destinations.content.ScrollView2D",
    "members/com.elretor.destinations.content.overlays.BackgroundAudioService",
    "members/com.elretor.destinations.content.overlays.CustomVideoControls",
    "members/com.elretor.destinations.content.overlays.CustomVideoView",
    "members/com.elretor.destinations.content.overlays.FullscreenCustomVideoControls",
    "members/com.elretor.destinations.content.overlays.FullscreenVideoActivity",
    "members/com.elretor.destinations.content.overlays.ImageOverlayView",
    "members/com.elretor.destinations.content.overlays.ImagePanOverlayView",
    "members/com.elretor.destinations.content.overlays.ImageSequenceOverlayView",
    "members/com.elretor.destinations.content.overlays.ScrollableFrameOverlayView",
    "members/com.elretor.destinations.content.overlays.SlideshowAnimator",
    "members/com.elretor.destinations.content.overlays.VideoOverlayView",
    "members/com.elretor.destinations.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
    "members/com.elretor.destinations.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
    "members/com.elretor.destinations.content.overlays.binding.OverlayBindingActionService",
    "members/com.elretor.destinations.content.overlays.web.WebOverlayView",
    "members/com.elretor.destinations.downloadmanager.DpsDownloadManager",
    "members/com.elretor.destinations.downloadmanager.DpsDownloadRunnable",
    "members/com.elretor.destinations.entitlement.DirectEntitlementService",
    "members/com.elretor.destinations.entitlement.Entitlement",
    "members/com.elretor.destinations.entitlement.EntitlementHelper",
    "members/com.elretor.destinations.entitlement.EntitlementService",
    "members/com.elretor.destinations.extensibility.application.CQMApplication",
    "members/com.elretor.destinations.extensibility.context.CQMContext",
    "members/com.elretor.destinations.extensibility.entitlement.CQMEntitlement",
    "members/com.elretor.destinations.extensibility.user.CQMUser",
    "members/com.elretor.destinations.glide.DpsContentElementFetcher",
    "members/com.elretor.destinations.glide.DpsOkHttpFetcher",
    "members/com.elretor.destinations.library.settings.AcknowledgementActivity",
    "members/com.elretor.destinations.library.settings.SettingsActivity",
    "members/com.elretor.destinations.library.settings.SettingsFragment",
    "members/com.elretor.destinations.library.settings.StorageSelectorFragment",
    "members/com.elretor.destinations.model.Article",
    "members/com.elretor.destinations.model.Banner",
    "members/com.elretor.destinations.model.CardTemplate",
    "members/com.elretor.destinations.model.Collection",
    "members/com.elretor.destinations.model.CollectionChunks",
    "members/com.elretor.destinations.model.DynamicBanner",
    "members/com.elretor.destinations.model.FilteredCollection",
    "members/com.elretor.destinations.model.FilteredCollectionData",
    "members/com.elretor.destinations.model.Layout",
    "members/com.elretor.destinations.model.PagedChunk",
    "members/com.elretor.destinations.model.Publication",
    "members/com.elretor.destinations.model.SharedResource",
    "members/com.elretor.destinations.model.factory.EntityFactory",
    "members/com.elretor.destinations.model.joins.ArticleSharedResource",
    "members/com.elretor.destinations.model.joins.CollectionElement",
    "members/com.elretor.destinations.model.joins.DynamicBannerSharedResource",
    "members/com.elretor.destinations.model.joins.LayoutCardTemplate",
    "members/com.elretor.destinations.model.joins.UnversionedReference",
    "members/com.elretor.destinations.model.preflight.MasterAccount",
    "members/com.elretor.destinations.model.preflight.PreflightPublication",
    "members/com.elretor.destinations.operation.OperationFactory",
    "members/com.elretor.destinations.operation.OperationManager",
    "members/com.elretor.destinations.operation.PurchaseOperation",
    "members/com.elretor.destinations.operation.RefreshEntitlementsOperation",
    "members/com.elretor.destinations.operation.RefreshOffersOperation",
    "members/com.elretor.destinations.operation.SignInOperation",
    "members/com.elretor.destinations.operation.SignOutOperation",
    "members/com.elretor.destinations.operation.collection.CollectionElementsDownloadOperationBucket",
    "members/com.elretor.destinations.operation.collection.CollectionLoadElementsOperation",
    "members/com.elretor.destinations.operation.collection.CollectionLoadMoreElementsOperation",
    "members/com.elretor.destinations.operation.collection.CollectionShellInPlaceUpdateOperation",
    "members/com.elretor.destinations.operation.download.CollectionDownloadManager",
    "members/com.elretor.destinations.operation.download.DynamicContentDownloadAndParseOperation",
    "members/com.elretor.destinations.operation.download.DynamicContentDownloadAndParseOperationBucket",
    "members/com.elretor.destinations.operation.download.DynamicContentDownloadAndParseOperationList",
    "members/com.elretor.destinations.operation.download.DynamicContentUpdateAndDownloadOperationList",
    "members/com.elretor.destinations.operation.download.DynamicContentUpdateOperationList",
    "members/com.elretor.destinations.operation.download.ManifestJsonDownloadOperation",
    "members/com.elretor.destinations.operation.download.ManifestJsonParseOperation",
    "members/com.elretor.destinations.operation.download.ManifestXmlDownloadOperation",
    "members/com.elretor.destinations.operation.download.ManifestXmlParseOperation",
    "members/com.elretor.destinations.operation.download.RefreshProductIdsOperation",
    "members/com.elretor.destinations.operation.download.SetSharedResourcesOperation",
    "members/com.elretor.destinations.operation.download.SharedResourceDownloadOperation",
    "members/com.elretor.destinations.operation.download.SharedResourceDownloadOperationList",
    "members/com.elretor.destinations.operation.download.SharedResourceJsonDownloadOperation",
    "members/com.elretor.destinations.operation.download.SharedResourceJsonParseOperation",
    "members/com.elretor.destinations.operation.download.SharedResourcesDownloadOperationBucket",
    "members/com.elretor.destinations.operation.download.SharedResourcesDownloadOperationList",
    "members/com.elretor.destinations.operation.pinning.ClearPinFlagsOperation",
    "members/com.elretor.destinations.operation.pinning.PinCollectionArticlesOperation",
    "members/com.elretor.destinations.operation.pinning.PinCollectionBrowsePageOperation",
    "members/com.elretor.destinations.operation.pinning.PinCollectionDynamicBannersOperationList",
    "members/com.elretor.destinations.operation.pinning.PinCollectionOperationList",
    "members/com.elretor.destinations.operation.pinning.PinCollectionPagedChunksOperation",
    "members/com.elretor.destinations.operation.pinning.SetPinInProgressOperation",
    "members/com.elretor.destinations.operation.pinning.SetPinnedOperation",
    "members/com.elretor.destinations.operation.pinning.SetPinnedWithErrorOperation",
    "members/com.elretor.destinations.operation.pinning.UnpinCollectionOperation",
    "members/com.elretor.destinations.operation.pinning.UnpinCollectionOperationList",
    "members/com.elretor.destinations.operation.prefetch.PrefetchCardOperationList",
    "members/com.elretor.destinations.operation.purge.CollectionPurgeOperation",
    "members/com.elretor.destinations.operation.purge.DynamicContentPurgeOperation",
    "members/com.elretor.destinations.operation.purge.PurgeManager",
    "members/com.elretor.destinations.operation.purge.SharedResourcePurgeOperation",
    "members/com.elretor.destinations.operation.purge.UpdateAccessedTimeOperation",
    "members/com.elretor.destinations.operation.refresh.CollectionRefreshOperation",
    "members/com.elretor.destinations.operation.refresh.EntityRefreshOperation",
    "members/com.elretor.destinations.operation.refresh.LayoutRefreshOperation",
    "members/com.elretor.destinations.operation.refresh.SearchRefreshOperation",
    "members/com.elretor.destinations.operation.update.CollectionSharedResourceUpdateCheckOperation",
    "members/com.elretor.destinations.operation.update.CollectionSharedResourceUpdateCheckOperationBucket",
    "members/com.elretor.destinations.operation.update.CollectionUpdateCheckOperation",
    "members/com.elretor.destinations.operation.update.CollectionVisibilityCheckOperation",
    "members/com.elretor.destinations.operation.update.EntityUpdateCheckOperation",
    "members/com.elretor.destinations.operation.update.PublicationUpdateCheckOperation",
    "members/com.elretor.destinations.operation.update.SharedResourceUpdateCheckOperation",
    "members/com.elretor.destinations.persistence.UpgradeHelper",
    "members/com.elretor.destinations.placeholder.TestDpsDownloadTaskFragment",
    "members/com.elretor.destinations.placeholder.TestService",
    "members/com.elretor.destinations.placeholder.TestSettingsFragment",
    "members/com.elretor.destinations.preflightview.PreflightDrawerActivity",
    "members/com.elretor.destinations.preflightview.PreflightLoginActivity",
    "members/com.elretor.destinations.preflightview.PreflightModel",
    "members/com.elretor.destinations.preflightview.PreflightProfileActivity",
    "members/com.elretor.destinations.preflightview.PreflightProjectsAdapter",
    "members/com.elretor.destinations.preflightview.PreflightProjectsFragment",
    "members/com.elretor.destinations.proofing.ProofingActivity",
    "members/com.elretor.destinations.proofing.ProofingService",
    "members/com.elretor.destinations.purchasing.GooglePlayPurchasingService",
    "members/com.elretor.destinations.purchasing.PurchasingService",
    "members/com.elretor.destinations.push.DpsFcmListenerService",
    "members/com.elretor.destinations.push.PushService",
    "members/com.elretor.destinations.push.RegistrationIntentService",
    "members/com.elretor.destinations.utils.DatabaseUtils",
    "members/com.elretor.destinations.utils.DownloadAndParseArticlesJsonOperation",
    "members/com.elretor.destinations.utils.EntityDeliveryServiceParser",
    "members/com.elretor.destinations.utils.ExternalIntentHandler",
    "members/com.elretor.destinations.utils.HttpUtils",
    "members/com.elretor.destinations.utils.NetworkUtils",
    "members/com.elretor.destinations.utils.StorageLocation",
    "members/com.elretor.destinations.utils.concurrent.BackgroundExecutor",
    "members/com.elretor.destinations.webview.DpsAbstractWebView",
    "members/com.elretor.destinations.webview.DpsSystemWebView",
    "members/com.elretor.destinations.webview.DpsSystemWebViewClient",
    "members/com.elretor.destinations.webview.DpsWebViewJavascriptInterface",
    "members/com.elretor.destinations.webview.InAppBrowserClient",
    "members/com.elretor.destinations.webview.InAppBrowserFragment",
    "members/com.elretor.destinations.webview.JavascriptEventToViewerGesture",
    "members/com.elretor.destinations.webview.JupiterHtmlContract"
  };
  private static final Class<?>[] STATIC_INJECTIONS = {
    com.elretor.destinations.collectionview.pinning.PinNotificationService.class,
    com.elretor.destinations.entitlement.Entitlement.class,
    com.elretor.destinations.model.Article.class,
    com.elretor.destinations.model.Banner.class,
    com.elretor.destinations.model.CardTemplate.class,
    com.elretor.destinations.model.Collection.class,
    com.elretor.destinations.model.CollectionChunks.class,
    com.elretor.destinations.model.ContentElement.class,
    com.elretor.destinations.model.DistilledCardTemplate.class,
    com.elretor.destinations.model.DynamicBanner.class,
    com.elretor.destinations.model.FilteredCollectionData.class,
    com.elretor.destinations.model.Layout.class,
    com.elretor.destinations.model.PagedChunk.class,
    com.elretor.destinations.model.Publication.class,
    com.elretor.destinations.model.SharedResource.class,
    com.elretor.destinations.model.joins.ArticleSharedResource.class,
    com.elretor.destinations.model.joins.CollectionElement.class,
    com.elretor.destinations.model.joins.DynamicBannerSharedResource.class,
    com.elretor.destinations.model.joins.LayoutCardTemplate.class,
    com.elretor.destinations.model.joins.UnversionedReference.class,
    com.elretor.destinations.model.preflight.MasterAccount.class,
    com.elretor.destinations.model.preflight.PreflightPublication.class,
    com.elretor.destinations.pdf.MuPdfLibrary.class,
    com.elretor.destinations.preflightview.PreflightModel.class,
    com.elretor.destinations.proofing.ProofingService.class,
    com.elretor.destinations.signal.collection.SignalingArrayList.class,
    com.elretor.destinations.signal.collection.SignalingHashMap.class,
    com.elretor.destinations.utils.DpsActivity.class,
    com.elretor.destinations.utils.PdfUtils.class,
    com.elretor.destinations.utils.UriUtils.class
  };
  /**
   * This module pulls in no other module, so the EntitlementService and
   * GooglePlayPurchasingService that two provide methods need must be bound by something else
   * given to the graph.
   */
  private static final Class<?>[] INCLUDES = { };

  /**
   * Dagger creates the adapter with no arguments; the module's shape is fixed here, while the
   * module instance arrives only later, through getBindings.
   */
  public ApplicationModule$$ModuleAdapter() {
    // The positional flags mean: overrides false, so these bindings cannot replace same-keyed
    // bindings from other modules; complete false, so dependencies this module leaves open, such
    // as the EntitlementService parameter, are not reported as missing for this module alone;
    // library true, so bindings that no entry point reaches are not reported as unused.
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, false /*complete*/, true /*library*/);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getBindings(BindingsGroup bindings, ApplicationModule module) {
    // Registers one binding per provide method, keyed by the returned type's name, and hands each
    // adapter the module instance it will call from get(). The constructors only store that
    // instance, so registering them touches nothing in the application yet.
    bindings.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // The ObjectGraph key lets injected objects receive the graph itself; its adapter is one of
    // the two that are not singletons.
    bindings.contributeProvidesBinding("dagger.ObjectGraph", new ProvideObjectGraphProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.fasterxml.jackson.core.JsonFactory", new ProvideJsonFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.elretor.destinations.analytics.metrics.ReferralMetrics", new ProvideReferralMetricsProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.elretor.destinations.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    // The last two keys are the types callers ask for, AuthenticationProvider and
    // PurchasingService. Their adapters depend on concrete services under other keys, which have
    // to resolve somewhere in the graph.
    bindings.contributeProvidesBinding("com.elretor.destinations.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.elretor.destinations.purchasing.PurchasingService", new ProvidePurchasingServiceProvidesAdapter(module));
  }

  /**
   * A {@code Binding<Context>} implementation which satisfies Dagger's infrastructure requirements
   * including the {@code android.content.Context} key.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    /**
     * Module instance received through getBindings; get() calls through it, so the module's
     * application reference must already be in place, which its constructor sees to.
     */
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // IS_SINGLETON makes Dagger keep the first result and reuse it for every later request in
      // this graph, so provideContext runs at most once per graph. The last two strings name the
      // module class and method, and Dagger uses them to describe this binding in its messages.
      super("android.content.Context", IS_SINGLETON, "com.elretor.destinations.ApplicationModule", "provideContext");
      this.module = module;
      // Marks this single binding as library, matching the module-level flag, so an unused Context
      // binding raises no complaint during graph validation.
      setLibrary(true);
    }

    @Override
    public Context get() {
      // Reached only on the first request while the singleton wrapper holds the result; later
      // requests get the stored Context without calling the module.
      return module.provideContext();
    }
  }

  /**
   * A {@code Binding<Resources>} implementation which satisfies Dagger's infrastructure requirements
   * including the {@code android.content.res.Resources} key.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // Also a singleton, so the Resources object the application returns on the first request is
      // the one every later injection point receives for the life of the graph.
      super("android.content.res.Resources", IS_SINGLETON, "com.elretor.destinations.ApplicationModule", "provideResources");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      // Delegates straight to the module, which reads the value from the application.
      return module.provideResources();
    }
  }

  /**
   * A {@code Binding<ObjectGraph>} implementation which satisfies Dagger's infrastructure requirements
   * including the {@code dagger.ObjectGraph} key.
   */
  public static final class ProvideObjectGraphProvidesAdapter extends ProvidesBinding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideObjectGraphProvidesAdapter(ApplicationModule module) {
      // NOT_SINGLETON: every request calls provideObjectGraph again, so each caller reads the
      // application's graph reference as it stands at that moment. A singleton would keep whatever
      // the first request saw, even a value read before the application had stored its graph.
      super("dagger.ObjectGraph", NOT_SINGLETON, "com.elretor.destinations.ApplicationModule", "provideObjectGraph");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      // No caching here, so two requests may return different objects if the application's graph
      // reference changes between them.
      return module.provideObjectGraph();
    }
  }

  /**
   * A {@code Binding<JsonFactory>} implementation which satisfies Dagger's infrastructure requirements
   * including the {@code com.fasterxml.jackson.core.JsonFactory} key.
   */
  public static final class ProvideJsonFactoryProvidesAdapter extends ProvidesBinding<JsonFactory> implements Provider<JsonFactory> {
    private final ApplicationModule module;

    public ProvideJsonFactoryProvidesAdapter(ApplicationModule module) {
      // Singleton: two classes injecting JsonFactory receive the same object, so any setting one
      // of them changes on it is seen by the other.
      super("com.fasterxml.jackson.core.JsonFactory", IS_SINGLETON, "com.elretor.destinations.ApplicationModule", "provideJsonFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public JsonFactory get() {
      return module.provideJsonFactory();
    }
  }

  /**
   * A {@code Binding<ReferralMetrics>} implementation which satisfies Dagger's infrastructure requirements
   * including the {@code com.elretor.destinations.analytics.metrics.ReferralMetrics} key.
   */
  public static final class ProvideReferralMetricsProvidesAdapter extends ProvidesBinding<ReferralMetrics> implements Provider<ReferralMetrics> {
    private final ApplicationModule module;

    public ProvideReferralMetricsProvidesAdapter(ApplicationModule module) {
      // One ReferralMetrics per graph, so figures recorded through one injection point are visible
      // through every other.
      super("com.elretor.destinations.analytics.metrics.ReferralMetrics", IS_SINGLETON, "com.elretor.destinations.ApplicationModule", "provideReferralMetrics");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ReferralMetrics get() {
      return module.provideReferralMetrics();
    }
  }

  /**
   * A {@code Binding<AnimatorSetFactory>} implementation which satisfies Dagger's infrastructure requirements
   * including the {@code com.elretor.destinations.content.overlays.AnimatorSetFactory} key.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends ProvidesBinding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      // NOT_SINGLETON: each request builds a fresh AnimatorSetFactory, so two views injecting it
      // get two distinct objects and share no state through it.
      super("com.elretor.destinations.content.overlays.AnimatorSetFactory", NOT_SINGLETON, "com.elretor.destinations.ApplicationModule", "provideAnimatorSetFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AnimatorSetFactory get() {
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * A {@code Binding<AuthenticationProvider>} implementation which satisfies Dagger's infrastructure requirements
   * including the {@code com.elretor.destinations.auth.AuthenticationProvider} key, and the dependency on {@code com.elretor.destinations.entitlement.EntitlementService}.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    /**
     * Stays null until attach runs, and get() dereferences it, so Dagger must link this binding
     * before its first get().
     */
    private Binding<EntitlementService> entitlementService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      // Singleton: the EntitlementService obtained on the first get() is kept as the
      // AuthenticationProvider for the life of the graph, even if that dependency's own binding
      // would yield new objects on later requests.
      super("com.elretor.destinations.auth.AuthenticationProvider", IS_SINGLETON, "com.elretor.destinations.ApplicationModule", "provideAuthenticationProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Looks up the binding under the EntitlementService key. ApplicationModule.class is passed
      // as the requester, so a failed lookup names this module, and this class's loader is the one
      // offered for loading the key's type. The cast is unchecked because requestBinding returns a
      // wildcard binding; the key string alone decides the real type, so a wrong key shows up only
      // when get() runs.
      entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reports the EntitlementService binding as a provision dependency so Dagger's graph checks,
      // such as cycle detection, see the edge. injectMembersBindings is left alone because this
      // binding injects no members.
      getBindings.add(entitlementService);
    }

    @Override
    public AuthenticationProvider get() {
      // Resolves the dependency each time this get() runs, which the singleton wrapper limits to
      // once. The module then returns that EntitlementService unchanged, typed as
      // AuthenticationProvider.
      return module.provideAuthenticationProvider(entitlementService.get());
    }
  }

  /**
   * A {@code Binding<PurchasingService>} implementation which satisfies Dagger's infrastructure requirements
   * including the {@code com.elretor.destinations.purchasing.PurchasingService} key, and the dependency on {@code com.elretor.destinations.purchasing.GooglePlayPurchasingService}.
   */
  public static final class ProvidePurchasingServiceProvidesAdapter extends ProvidesBinding<PurchasingService> implements Provider<PurchasingService> {
    private final ApplicationModule module;
    /**
     * Binding for the concrete GooglePlayPurchasingService, despite the field's name; it is null
     * until attach fills it.
     */
    private Binding<GooglePlayPurchasingService> purchasingService;

    public ProvidePurchasingServiceProvidesAdapter(ApplicationModule module) {
      // Singleton, so the Google Play service fetched on the first request stays the
      // PurchasingService for every later caller in this graph.
      super("com.elretor.destinations.purchasing.PurchasingService", IS_SINGLETON, "com.elretor.destinations.ApplicationModule", "providePurchasingService");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Same lookup pattern as the authentication adapter, here for the
      // GooglePlayPurchasingService key. If the module's parameter type changes, this key and the
      // field's type must change with it, or the cast and the module call no longer agree.
      purchasingService = (Binding<GooglePlayPurchasingService>) linker.requestBinding("com.elretor.destinations.purchasing.GooglePlayPurchasingService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists the Google Play binding as the only provision dependency, so graph checks see that
      // PurchasingService relies on it.
      getBindings.add(purchasingService);
    }

    @Override
    public PurchasingService get() {
      // Pulls the concrete service from its binding and passes it to the module, which returns it
      // as the PurchasingService.
      return module.providePurchasingService(purchasingService.get());
    }
  }
}
