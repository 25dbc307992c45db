/*
 * Holds a single, injected set of app services and uses them to build the controllers and helpers
 * of the collection view. Each create method picks the subset of services a product needs and
 * passes it to that product's constructor together with the arguments the caller supplies. Two
 * methods choose a class by inspecting content: entity controllers by the concrete type of the
 * element's content, and article content controllers by an HTML check followed by the
 * fit-to-screen flag. createCollectionContext hands this factory to every context it builds, so
 * code that holds a context can reach the factory.
 */
package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.analytics.ArticleEvents;
import com.elretor.destinations.analytics.BannerEvents;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.analytics.SearchEvents;
import com.elretor.destinations.analytics.metrics.ReferralMetrics;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.CollectionFragment;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.paywall.MeteringDwellManager;
import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.collectionview.view.CollectionView;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.content.overlays.binding.OverlayBindingActionService;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.download.ApplicationDownloadManager;
import com.elretor.destinations.operation.download.CollectionDownloadManager;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating view controllers.
 */
@Singleton
public class ViewControllerFactory {

    // region Members

    @Inject
    ArticleEvents _articleEvents;
    /**
     * All these fields are package-private and stay null until the injection adapter's
     * injectMembers fills them. An instance made with plain new, and never injected, passes nulls
     * into every controller it builds.
     */
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    BannerEvents _bannerEvents;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    SearchEvents _searchEvents;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    PinManager _pinManager;
    @Inject
    FontUtils _fontUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    ChromeCustomization _chromeCustomization;

    // endregion

    // region IoC

    // Dagger requires constructor annotation to meet dependencies
    @Inject
    public ViewControllerFactory() {
    }

    // endregion

    /**
     * Create instance of appropriate AbstractEntityViewController subclass
     * depending on type of {@link CollectionElement} enclosed within
     *
     * @param context                  CollectionContext for collection
     * @param element                  Article or Collection element in collection
     * @param distanceFromFocusElement Distance of this element from the focused element
     * @param viewableElementIndex     This element's index among the viewable elements
     * @param visibleToUser            Whether the element is visible to the user
     * @param preventNewDownloads      Whether new downloads should be prevented
     *
     * @return AbstractEntityViewController subclass compatible with collection element
     */
    public AbstractEntityViewController createEntityViewController(
            CollectionContext context,
            CollectionElement element,
            int distanceFromFocusElement,
            int viewableElementIndex,
            boolean visibleToUser,
            boolean preventNewDownloads) {

        // The controller class is chosen from the runtime type of the element's content, not from
        // the element itself.
        ContentElement<?> content = element.getContentElement();

        // An Article gets the article controller along with the visibleToUser flag and six
        // services, the last of them the article view helper.
        if (content instanceof Article) {
            return new ArticleViewController(
                    context, element,
                    (Article) content,
                    distanceFromFocusElement, viewableElementIndex, visibleToUser, preventNewDownloads,
                    _viewFactory, _executor, _threadUtils, _deviceUtils, _signalFactory, _articleViewUtils
            );
        } else if (content instanceof Collection) {
            // A Collection gets the browse controller, which receives no visibleToUser flag and
            // fifteen services, far more than any other product.
            return new BrowseViewController(
                    context, element,
                    distanceFromFocusElement, viewableElementIndex, preventNewDownloads,
                    _threadUtils, _executor, _settingsService, _deviceUtils, _viewFactory, _networkUtils, _collectionEvents,
                    _articleEvents, _bannerEvents, _signalFactory, _purgeManager, _authenticationModel, _searchEvents, _pinManager,
                    _chromeCustomization);
        } else {
            // Any other content type ends up here and is rejected. If the content is null, both
            // instanceof tests fail and content.getClass() throws NullPointerException before the
            // IllegalArgumentException is built.
            throw new IllegalArgumentException(
                    "Unhandled collection element type: " + content.getClass().getSimpleName());
        }
    }

    /**
     * Create instance of appropriate AbstractArticleContentViewController based on type of
     * _dynamicContent within DynamicContentContext
     *
     * @param collectionContext        CollectionContext for collection
     * @param contentContext           DynamicContentContext for asset being presented
     * @param distanceFromFocusElement Distance of this article from the focused element
     * @param visibleToUser            Whether the article is visible to the user
     *
     * @return AbstractArticleContentViewController subclass appropriate for type of _dynamicContent within
     * DynamicContentContext
     */
    public AbstractArticleContentViewController createArticleContentViewController(
            CollectionContext collectionContext,
            DynamicContentContext contentContext,
            int distanceFromFocusElement,
            boolean visibleToUser) {
        // The content comes from the context, so the caller never passes it in.
        DynamicContent content = contentContext.getDynamicContent();

        // The HTML test runs first, so HTML content takes this branch even if it is an Article
        // flagged fit-to-screen. Otherwise a fit-to-screen Article gets the fixed layout
        // controller, and everything else, including content that is not an Article, falls through
        // to the PDF fit-width controller.
        if(_articleViewUtils.isHtmlArticle(content)) {
            // Of the three branches, only the fixed layout controller receives visibleToUser; the
            // HTML and PDF fit-width controllers never see it.
            return new HtmlArticleContentViewController(
                    collectionContext, contentContext, distanceFromFocusElement,
                    _signalFactory, _collectionEvents, _articleEvents);
        }
        else if (content instanceof Article && ((Article) content).isFitToScreen())
            return new FixedLayoutArticleContentViewController(
                    collectionContext, contentContext, distanceFromFocusElement, visibleToUser,
                    _signalFactory, _collectionEvents, _articleEvents);
        else
            return new PdfFitWidthArticleContentViewController(
                    collectionContext, contentContext, distanceFromFocusElement,
                    _signalFactory, _collectionEvents, _articleEvents);
    }

    /**
     * No injected services are used here: everything comes from the caller's arguments.
     */
    public CollectionViewController createCollectionViewController(
            CollectionActivity activity,
            HudViewController hudViewController,
            CollectionFragment fragment,
            CollectionView collectionView,
            LoadAt loadAt) {

        return new CollectionViewController(activity, hudViewController, fragment,
                collectionView, loadAt);
    }

    public HudViewController createHudViewController(CollectionActivity activity) {

        // The HUD controller gets twelve services plus the activity, and is the only product given
        // the referral metrics, entitlement service, preferences service and font utilities.
        return new HudViewController(activity, _threadUtils, _referralMetrics, _executor,
                _networkUtils, _entitlementService, _authenticationModel, _viewFactory, _preferencesService,
                _deviceUtils, _searchEvents, _fontUtils, _chromeCustomization);
    }

    public CollectionContext createCollectionContext(
            CollectionActivity activity,
            HudViewController hudViewController,
            CollectionElement collectionElement,
            UnversionedReference<Publication> publication,
            CollectionElement drawerCollectionElement,
            CollectionFragment fragment,
            ApplicationDownloadManager applicationDownloadManager,
            boolean isDirectOpenTo) {

        // Passing this factory into the context lets later code that holds the context create
        // controllers through the same singleton.
        return new CollectionContext(
                activity, hudViewController, collectionElement, publication,
                drawerCollectionElement, fragment, applicationDownloadManager, this, isDirectOpenTo);
    }

    public OverlayBindingActionService createOverlayBindingActionService(
            CollectionFragment fragment) {
        return new OverlayBindingActionService(_executor, fragment);
    }

    public CollectionDownloadManager createCollectionDownloadManager(
            Collection collection,
            CollectionScrollPositionManager positionManager) {
        // The second argument is always true for collections made through this method, and the
        // signal factory is the only injected service used.
        return new CollectionDownloadManager(collection, true, positionManager, _signalFactory);
    }

    public MeteringDwellManager createMeteringDwellManager(
            CollectionContext context,
            CollectionScrollPositionManager scrollPositionManager) {
        // Like createCollectionViewController, this relies only on its arguments and uses no
        // injected service.
        return new MeteringDwellManager(context, scrollPositionManager);
    }

    public CollectionScrollPositionManager createCollectionScrollPositionManager(
            CollectionElement collectionElement,
            Collection collection,
            CollectionScrollPositionManager.ScrollPositionManagerMode managerMode,
            boolean isDirectOpenTo) {
        // The signal factory is the only injected service passed; the mode and the direct-open
        // flag come straight from the caller.
        return new CollectionScrollPositionManager(collectionElement, collection, managerMode,
                _signalFactory, isDirectOpenTo);
    }
}
