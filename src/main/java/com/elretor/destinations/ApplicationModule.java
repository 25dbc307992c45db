/*
 * Supplies the application-wide objects Dagger cannot build by itself, and fixes which classes the
 * graph serves and which get static injection. It holds the MainApplication passed in: the
 * Context, Resources and ObjectGraph methods read from that application on demand. The
 * JsonFactory, ReferralMetrics and AnimatorSetFactory methods construct new objects, while the
 * AuthenticationProvider and PurchasingService methods return the concrete services Dagger passes
 * in, so callers asking for the broader type get those implementations. Methods marked @Singleton
 * run once per graph, the others on every request. complete = false lets those two parameters be
 * bound outside this module, and library = true keeps unrequested bindings from being flagged.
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
import com.fasterxml.jackson.databind.MappingJsonFactory;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * The application's Dagger module. It provides the bindings that no @Inject constructor can, and
 * lists every class the app injects through the graph or takes from it with get() (and those the
 * tests take from it), and every class with static injections.
 * Dagger loads it only through the hand-written ApplicationModule$$ModuleAdapter, which must list
 * the same classes and bindings.
 */
@Module(
        injects = {
                com.elretor.destinations.InAppBrowserActivity.class,
                com.elretor.destinations.analytics.AnalyticsAppEvents.class,
                com.elretor.destinations.analytics.OverlayTracker.class,
                com.elretor.destinations.analytics.VideoOverlayTracker.class,
                com.elretor.destinations.auth.AuthenticationHandler.class,
                com.elretor.destinations.auth.AuthenticationModel.class,
                com.elretor.destinations.auth.AuthenticationProvider.class,
                com.elretor.destinations.auth.NativeAuthenticationFragment.class,
                com.elretor.destinations.auth.WebViewAuthenticationFragment.class,
                com.elretor.destinations.browseview.view.BrowseView.class,
                com.elretor.destinations.browseview.view.HtmlCardView.class,
                com.elretor.destinations.browseview.view.HtmlCardWebView.class,
                com.elretor.destinations.browseview.view.ImageCardView.class,
                com.elretor.destinations.browseview.view.UpdatePill.class,
                com.elretor.destinations.collectionview.CollectionActivity.class,
                com.elretor.destinations.collectionview.CollectionFragment.class,
                com.elretor.destinations.collectionview.controller.ArticleViewController.class,
                com.elretor.destinations.collectionview.controller.BrowseViewController.class,
                com.elretor.destinations.collectionview.controller.CollectionViewController.class,
                com.elretor.destinations.collectionview.controller.FixedLayoutArticleContentViewController.class,
                com.elretor.destinations.collectionview.controller.HtmlArticleContentViewController.class,
                com.elretor.destinations.collectionview.controller.NavigationController.class,
                com.elretor.destinations.collectionview.controller.PdfFitWidthArticleContentViewController.class,
                com.elretor.destinations.collectionview.drawer.DrawerItemHolder.class,
                com.elretor.destinations.collectionview.drawer.DrawerView.class,
                com.elretor.destinations.collectionview.model.AbstractContentViewModel.class,
                com.elretor.destinations.collectionview.model.VideoOverlayViewModel.class,
                com.elretor.destinations.collectionview.paywall.MeteringDwellManager.class,
                com.elretor.destinations.collectionview.paywall.PaywallDialogFragment.class,
                com.elretor.destinations.collectionview.pinning.PinCollectionDialogFragment.class,
                com.elretor.destinations.collectionview.pinning.PinNotificationService.class,
                com.elretor.destinations.collectionview.view.CollectionDrawerLayout.class,
                com.elretor.destinations.collectionview.view.InvalidateLifecycleButton.class,
                com.elretor.destinations.collectionview.view.OperationProgressBar.class,
                com.elretor.destinations.collectionview.view.OperationProgressWheel.class,
                com.elretor.destinations.collectionview.view.SplashScreenView.class,
                com.elretor.destinations.configuration.SettingsService.class,
                com.elretor.destinations.content.AssetView.class,
                com.elretor.destinations.content.HtmlAssetView.class,
                com.elretor.destinations.content.MediaPlaybackManager.class,
                com.elretor.destinations.content.MemoryManager.class,
                com.elretor.destinations.content.PdfAssetView.class,
                com.elretor.destinations.content.ScrollView2D.class,
                com.elretor.destinations.content.overlays.BackgroundAudioService.class,
                com.elretor.destinations.content.overlays.CustomVideoControls.class,
                com.elretor.destinations.content.overlays.CustomVideoView.class,
                com.elretor.destinations.content.overlays.FullscreenCustomVideoControls.class,
                com.elretor.destinations.content.overlays.FullscreenVideoActivity.class,
                com.elretor.destinations.content.overlays.ImageOverlayView.class,
                com.elretor.destinations.content.overlays.ImagePanOverlayView.class,
                com.elretor.destinations.content.overlays.ImageSequenceOverlayView.class,
                com.elretor.destinations.content.overlays.ScrollableFrameOverlayView.class,
                com.elretor.destinations.content.overlays.SlideshowAnimator.class,
                com.elretor.destinations.content.overlays.VideoOverlayView.class,
                com.elretor.destinations.content.overlays.binding.OverlayActionTasks.OpenLinkActionTask.class,
                com.elretor.destinations.content.overlays.binding.OverlayActionTasks.ParallelActionTask.class,
                com.elretor.destinations.content.overlays.binding.OverlayBindingActionService.class,
                com.elretor.destinations.content.overlays.web.WebOverlayView.class,
                com.elretor.destinations.downloadmanager.DpsDownloadManager.class,
                com.elretor.destinations.downloadmanager.DpsDownloadRunnable.class,
                com.elretor.destinations.entitlement.DirectEntitlementService.class,
                com.elretor.destinations.entitlement.Entitlement.class,
                com.elretor.destinations.entitlement.EntitlementHelper.class,
                com.elretor.destinations.entitlement.EntitlementService.class,
                com.elretor.destinations.extensibility.application.CQMApplication.class,
                com.elretor.destinations.extensibility.context.CQMContext.class,
                com.elretor.destinations.extensibility.entitlement.CQMEntitlement.class,
                com.elretor.destinations.extensibility.user.CQMUser.class,
                com.elretor.destinations.glide.DpsContentElementFetcher.class,
                com.elretor.destinations.glide.DpsOkHttpFetcher.class,
                com.elretor.destinations.library.settings.AcknowledgementActivity.class,
                com.elretor.destinations.library.settings.SettingsActivity.class,
                com.elretor.destinations.library.settings.SettingsFragment.class,
                com.elretor.destinations.library.settings.StorageSelectorFragment.class,
                com.elretor.destinations.model.Article.class,
                com.elretor.destinations.model.Banner.class,
                com.elretor.destinations.model.CardTemplate.class,
                com.elretor.destinations.model.Collection.class,
                com.elretor.destinations.model.CollectionChunks.class,
                com.elretor.destinations.model.DynamicBanner.class,
                com.elretor.destinations.model.FilteredCollection.class,
                com.elretor.destinations.model.FilteredCollectionData.class,
                com.elretor.destinations.model.Layout.class,
                com.elretor.destinations.model.PagedChunk.class,
                com.elretor.destinations.model.Publication.class,
                com.elretor.destinations.model.SharedResource.class,
                com.elretor.destinations.model.factory.EntityFactory.class,
                com.elretor.destinations.model.joins.ArticleSharedResource.class,
                com.elretor.destinations.model.joins.CollectionElement.class,
                com.elretor.destinations.model.joins.DynamicBannerSharedResource.class,
                com.elretor.destinations.model.joins.LayoutCardTemplate.class,
                com.elretor.destinations.model.joins.UnversionedReference.class,
                com.elretor.destinations.model.preflight.MasterAccount.class,
                com.elretor.destinations.model.preflight.PreflightPublication.class,
                com.elretor.destinations.operation.OperationFactory.class,
                com.elretor.destinations.operation.OperationManager.class,
                com.elretor.destinations.operation.PurchaseOperation.class,
                com.elretor.destinations.operation.RefreshEntitlementsOperation.class,
                com.elretor.destinations.operation.RefreshOffersOperation.class,
                com.elretor.destinations.operation.SignInOperation.class,
                com.elretor.destinations.operation.SignOutOperation.class,
                com.elretor.destinations.operation.collection.CollectionElementsDownloadOperationBucket.class,
                com.elretor.destinations.operation.collection.CollectionLoadElementsOperation.class,
                com.elretor.destinations.operation.collection.CollectionLoadMoreElementsOperation.class,
                com.elretor.destinations.operation.collection.CollectionShellInPlaceUpdateOperation.class,
                com.elretor.destinations.operation.download.CollectionDownloadManager.class,
                com.elretor.destinations.operation.download.DynamicContentDownloadAndParseOperation.class,
                com.elretor.destinations.operation.download.DynamicContentDownloadAndParseOperationBucket.class,
                com.elretor.destinations.operation.download.DynamicContentDownloadAndParseOperationList.class,
                com.elretor.destinations.operation.download.DynamicContentUpdateAndDownloadOperationList.class,
                com.elretor.destinations.operation.download.DynamicContentUpdateOperationList.class,
                com.elretor.destinations.operation.download.ManifestJsonDownloadOperation.class,
                com.elretor.destinations.operation.download.ManifestJsonParseOperation.class,
                com.elretor.destinations.operation.download.ManifestXmlDownloadOperation.class,
                com.elretor.destinations.operation.download.ManifestXmlParseOperation.class,
                com.elretor.destinations.operation.download.RefreshProductIdsOperation.class,
                com.elretor.destinations.operation.download.SetSharedResourcesOperation.class,
                com.elretor.destinations.operation.download.SharedResourceDownloadOperation.class,
                com.elretor.destinations.operation.download.SharedResourceDownloadOperationList.class,
                com.elretor.destinations.operation.download.SharedResourceJsonDownloadOperation.class,
                com.elretor.destinations.operation.download.SharedResourceJsonParseOperation.class,
                com.elretor.destinations.operation.download.SharedResourcesDownloadOperationBucket.class,
                com.elretor.destinations.operation.download.SharedResourcesDownloadOperationList.class,
                com.elretor.destinations.operation.pinning.ClearPinFlagsOperation.class,
                com.elretor.destinations.operation.pinning.PinCollectionArticlesOperation.class,
                com.elretor.destinations.operation.pinning.PinCollectionBrowsePageOperation.class,
                com.elretor.destinations.operation.pinning.PinCollectionDynamicBannersOperationList.class,
                com.elretor.destinations.operation.pinning.PinCollectionOperationList.class,
                com.elretor.destinations.operation.pinning.PinCollectionPagedChunksOperation.class,
                com.elretor.destinations.operation.pinning.SetPinInProgressOperation.class,
                com.elretor.destinations.operation.pinning.SetPinnedOperation.class,
                com.elretor.destinations.operation.pinning.SetPinnedWithErrorOperation.class,
                com.elretor.destinations.operation.pinning.UnpinCollectionOperation.class,
                com.elretor.destinations.operation.pinning.UnpinCollectionOperationList.class,
                com.elretor.destinations.operation.prefetch.PrefetchCardOperationList.class,
                com.elretor.destinations.operation.purge.CollectionPurgeOperation.class,
                com.elretor.destinations.operation.purge.DynamicContentPurgeOperation.class,
                com.elretor.destinations.operation.purge.PurgeManager.class,
                com.elretor.destinations.operation.purge.SharedResourcePurgeOperation.class,
                com.elretor.destinations.operation.purge.UpdateAccessedTimeOperation.class,
                com.elretor.destinations.operation.refresh.CollectionRefreshOperation.class,
                com.elretor.destinations.operation.refresh.EntityRefreshOperation.class,
                com.elretor.destinations.operation.refresh.LayoutRefreshOperation.class,
                com.elretor.destinations.operation.refresh.SearchRefreshOperation.class,
                com.elretor.destinations.operation.update.CollectionSharedResourceUpdateCheckOperation.class,
                com.elretor.destinations.operation.update.CollectionSharedResourceUpdateCheckOperationBucket.class,
                com.elretor.destinations.operation.update.CollectionUpdateCheckOperation.class,
                com.elretor.destinations.operation.update.CollectionVisibilityCheckOperation.class,
                com.elretor.destinations.operation.update.EntityUpdateCheckOperation.class,
                com.elretor.destinations.operation.update.PublicationUpdateCheckOperation.class,
                com.elretor.destinations.operation.update.SharedResourceUpdateCheckOperation.class,
                com.elretor.destinations.persistence.UpgradeHelper.class,
                com.elretor.destinations.placeholder.TestDpsDownloadTaskFragment.class,
                com.elretor.destinations.placeholder.TestService.class,
                com.elretor.destinations.placeholder.TestSettingsFragment.class,
                com.elretor.destinations.preflightview.PreflightDrawerActivity.class,
                com.elretor.destinations.preflightview.PreflightLoginActivity.class,
                com.elretor.destinations.preflightview.PreflightModel.class,
                com.elretor.destinations.preflightview.PreflightProfileActivity.class,
                com.elretor.destinations.preflightview.PreflightProjectsAdapter.class,
                com.elretor.destinations.preflightview.PreflightProjectsFragment.class,
                com.elretor.destinations.proofing.ProofingActivity.class,
                com.elretor.destinations.proofing.ProofingService.class,
                com.elretor.destinations.purchasing.GooglePlayPurchasingService.class,
                com.elretor.destinations.purchasing.PurchasingService.class,
                com.elretor.destinations.push.DpsFcmListenerService.class,
                com.elretor.destinations.push.PushService.class,
                com.elretor.destinations.push.RegistrationIntentService.class,
                com.elretor.destinations.utils.DatabaseUtils.class,
                com.elretor.destinations.utils.DownloadAndParseArticlesJsonOperation.class,
                com.elretor.destinations.utils.EntityDeliveryServiceParser.class,
                com.elretor.destinations.utils.ExternalIntentHandler.class,
                com.elretor.destinations.utils.HttpUtils.class,
                com.elretor.destinations.utils.NetworkUtils.class,
                com.elretor.destinations.utils.StorageLocation.class,
                com.elretor.destinations.utils.concurrent.BackgroundExecutor.class,
                com.elretor.destinations.webview.DpsAbstractWebView.class,
                com.elretor.destinations.webview.DpsSystemWebView.class,
                com.elretor.destinations.webview.DpsSystemWebViewClient.class,
                com.elretor.destinations.webview.DpsWebViewJavascriptInterface.class,
                com.elretor.destinations.webview.InAppBrowserClient.class,
                com.elretor.destinations.webview.InAppBrowserFragment.class,
                com.elretor.destinations.webview.JavascriptEventToViewerGesture.class,
                com.elretor.destinations.webview.JupiterHtmlContract.class
        },
        staticInjections = {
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
        },
        complete = false,
        library = true
)
public class ApplicationModule {

    // The module's only state; every provider that reads application data goes through it, and it
    // is fixed at construction, so one module instance serves exactly one application.
    private final MainApplication _application;

    // The only constructor needs the application, so Dagger cannot create this module on its own;
    // the caller builds it and passes the instance when the graph is created.
    public ApplicationModule(MainApplication application) {
        // A null argument is stored as is and fails only later, when the first provider that reads
        // the application runs.
        _application = application;
    }

    // Returns the application context rather than an activity, so an object that keeps its
    // injected Context for a long time holds the process-wide context, not a screen that may be
    // destroyed.
    @Provides
    @Singleton
    Context provideContext() {
        // With @Singleton, this call happens once per graph and every injection point receives
        // that same Context.
        return _application.getApplicationContext();
    }

    // Resources come from the application, so they follow its configuration; as a singleton, the
    // object from the first request goes to every later injection point.
    @Provides
    @Singleton
    Resources provideResources() {
        // Read on first request, not at construction, so the module can be built before anything
        // asks for Resources.
        return _application.getResources();
    }

    /**
     * The graph this module belongs to; only valid once ObjectGraph.create has returned.
     */
    @Provides
    ObjectGraph provideObjectGraph() {
        // Without @Singleton, each request reads getApplicationGraph() anew, so a caller that asks
        // after the graph is stored receives it even if an earlier request saw something else.
        return _application.getApplicationGraph();
    }

    // Kept as a singleton, so every injection point shares one factory and the parsers it creates
    // share its settings.
    @Provides
    @Singleton
    JsonFactory provideJsonFactory() {
        // A MappingJsonFactory rather than a plain JsonFactory: it carries an ObjectMapper as its
        // codec, so parsers it creates can map JSON straight to Java objects with readValueAs. On
        // parsers from a plain JsonFactory, that call fails for lack of a codec. Callers still see
        // only the JsonFactory type.
        return new MappingJsonFactory();
    }

    // Marked @Singleton, so the graph builds one ReferralMetrics and every injection point shares
    // it.
    @Provides
    @Singleton
    ReferralMetrics provideReferralMetrics() {
        // Built with its no-argument constructor, using nothing from the application.
        return new ReferralMetrics();
    }

    // No @Singleton, so every injection receives a fresh factory. Adding it would make all
    // injection points share one instance and any state that instance holds.
    @Provides
    AnimatorSetFactory provideAnimatorSetFactory() {
        // Nothing from the application goes in, so a factory can be built whenever it is
        // requested.
        return new AnimatorSetFactory();
    }

    // The parameter comes from the EntitlementService binding, which has to exist outside this
    // module since this module provides none.
    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        // Returning the parameter unchanged compiles only because EntitlementService is assignable
        // to AuthenticationProvider. Both keys then lead to the same object as long as the
        // EntitlementService binding itself yields one instance.
        return entitlementService;
    }

    // Binds the PurchasingService type to the Google Play implementation; choosing another
    // implementation means changing this parameter's type together with the key the adapter
    // requests for it.
    @Provides
    @Singleton
    PurchasingService providePurchasingService(GooglePlayPurchasingService purchasingService) {
        // The concrete service is returned as is, so anyone injecting PurchasingService holds the
        // very object Dagger built for GooglePlayPurchasingService at that first request.
        return purchasingService;
    }
}
