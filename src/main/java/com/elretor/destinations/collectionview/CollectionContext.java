/*
 * Holds the controllers and state for one displayed collection, and lives as long as its paired
 * fragment. The constructor creates the scroll position manager first, because the collection
 * download manager and the metering dwell manager are both built around it. It then registers that
 * download manager with the application-wide one and hands this context to the binding service and
 * navigation controller through postConstruct. onDestroy undoes that registration and shuts the
 * scroll manager down. Overlay view models are created on first request and cached in a map
 * guarded by its own lock, so callers on different threads share one instance per overlay.
 */
package com.elretor.destinations.collectionview;

import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.VideoOverlay;
import com.elretor.destinations.collectionview.controller.BackStackManager;
import com.elretor.destinations.collectionview.controller.CollectionScrollPositionManager;
import com.elretor.destinations.collectionview.controller.HudViewController;
import com.elretor.destinations.collectionview.controller.NavigationController;
import com.elretor.destinations.collectionview.controller.ViewControllerFactory;
import com.elretor.destinations.collectionview.model.AbstractContentViewModel;
import com.elretor.destinations.collectionview.model.VideoOverlayViewModel;
import com.elretor.destinations.collectionview.paywall.MeteringDwellManager;
import com.elretor.destinations.content.overlays.binding.OverlayBindingActionService;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.download.ApplicationDownloadManager;
import com.elretor.destinations.operation.download.CollectionDownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Models a collection in the context of what to display for a device. Note once constructed this
 * has a lifecycle paired with a {@link CollectionFragment}, as various controllers hold a reference
 * to this and receive callbacks here.
 *
 */
public class CollectionContext {

   /**
     * View models of the overlays displayed within this collection, keyed by overlay.
     */
    private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<>();

    private Dimension _targetDimension = null;

   private final CollectionActivity _activity;
   private final HudViewController _hudViewController;
   private final CollectionElement _collectionElement;
   private final Collection _displayedCollection;
   private final UnversionedReference<Publication> _publication;
   private final CollectionElement _drawerCollectionElement;
   private final CollectionFragment _fragment;
   private final OverlayBindingActionService _bindingService;
   private final CollectionScrollPositionManager _scrollPositionManager;
   private final CollectionDownloadManager _collectionDownloadManager;
   private final ApplicationDownloadManager _applicationDownloadManager;
   private final BackStackManager _backStackManager;
   private final NavigationController _navController;
   private final MeteringDwellManager _meteringDwellManager;

   /**
    * Steps run in dependency order: _scrollPositionManager must exist before the download and
    * metering managers are created, since both receive it. The binding service and navigation
    * controller get this context only after every other field except the metering manager has been
    * assigned.
    */
   public CollectionContext(final CollectionActivity activity,
                            HudViewController viewController,
                            final CollectionElement collectionElement,
                            UnversionedReference<Publication> publication,
                            final CollectionElement drawerCollectionElement,
                            final CollectionFragment fragment,
                            final ApplicationDownloadManager applicationDownloadManager,
                            final ViewControllerFactory controllerFactory,
                            final boolean isDeeplinked) {
      super();

      _activity = activity;
      _hudViewController = viewController;
      _collectionElement = collectionElement;
      // The cast collection is captured once here, while getCollection re-reads the element's
      // content on each call. This throws ClassCastException if the element's content is not a
      // Collection.
      _displayedCollection = (Collection) collectionElement.getContentElement();
      _publication = publication;
      _drawerCollectionElement = drawerCollectionElement;
      _fragment = fragment;
      _bindingService = controllerFactory.createOverlayBindingActionService(fragment);
      _scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(
                                          _collectionElement,
                                          (Collection) _collectionElement.getContentElement(),
                                          CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT,
                                          isDeeplinked);
      _collectionDownloadManager = controllerFactory.createCollectionDownloadManager((Collection)collectionElement.getContentElement(), _scrollPositionManager);
      _applicationDownloadManager = applicationDownloadManager;
      // The registration lasts until onDestroy removes it, so each context must be destroyed for
      // the application manager to drop this collection's manager.
      _applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);
      _backStackManager = new BackStackManager();
      _navController = new NavigationController(_backStackManager);

      // Both collaborators receive this context here, after their own construction, because the
      // context is still being built when the factory creates them.
      _bindingService.postConstruct(this);
      _navController.postConstruct(this);

      // Initialize Metering
      _meteringDwellManager = controllerFactory.createMeteringDwellManager(this, _scrollPositionManager);
   }

   public CollectionActivity getActivity () {
      return _activity;
   }

   public CollectionFragment getFragment() {
      return _fragment;
   }

   public OverlayBindingActionService getOverlayBindingActionService() {
      return _bindingService;
   }

   public CollectionDownloadManager getCollectionDownloadManager() {
      return _collectionDownloadManager;
   }
   public NavigationController getNavigationController() {
      return _navController;
   }
   public MeteringDwellManager getMeteringDwellManager() {
      return _meteringDwellManager;
   }
   public CollectionScrollPositionManager getScrollPositionManager() {
      return _scrollPositionManager;
   }
   public CollectionElement getCollectionElement() {
      return _collectionElement;
   }
   public Collection getCollection () {
      return (Collection) _collectionElement.getContentElement();
   }
   public Collection getDisplayedCollection () {
      return _displayedCollection;
   }

   public UnversionedReference<Publication> getPublication() {
      return _publication;
   }

   public CollectionElement getDrawerCollectionElement () {
      return _drawerCollectionElement;
   }

   public Collection getDrawerCollection () {
      return (Collection) _drawerCollectionElement.getContentElement();
   }

   public HudViewController getHudViewController () {
      return _hudViewController;
   }

   /**
    * Reads the scroll manager's current position on each call, so the result follows scrolling
    * rather than staying fixed.
    */
   public CollectionElement getCollectionElementInFocus() {
      return _scrollPositionManager.getScrollPosition().getFocusElement();
   }

   public void setTargetDimension(Dimension dim) {
      _targetDimension = dim;
   }

   /**
    * The lookup and the insert happen under the map's lock, so two threads asking for the same
    * overlay get one view model. Only a VideoOverlay is created and cached. Any other overlay type
    * is never stored and returns null. The element comes from the collectionContext argument, not
    * from this context. Example: the first call with video overlay A builds and stores a model. A
    * second call with A returns that same model and ignores its dynamicContentContext.
    */
   public AbstractContentViewModel<?> getOverlay (CollectionContext collectionContext, DynamicContentContext dynamicContentContext, Overlay overlay) {
      synchronized (_currentOverlays) {
         AbstractContentViewModel<?> viewModel = _currentOverlays.get(overlay);
         if (viewModel == null) {
            if (overlay instanceof VideoOverlay) {
               // lazy-instancing if this overlay isn't mapped already.
               viewModel = new VideoOverlayViewModel((VideoOverlay) overlay, dynamicContentContext.getDynamicContent(), collectionContext.getCollectionElement());
               _currentOverlays.put(overlay, viewModel);
            }
            else {
               return null;
            }
         }

         return viewModel;
      }
   }

   /**
    * The download manager is purged before it is unregistered, and the scroll manager is destroyed
    * last. Call this once, when the paired fragment is destroyed.
    */
   public void onDestroy() {
      _collectionDownloadManager.purgeAndDestroy();
      _applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
      _scrollPositionManager.onDestroy();
   }

   /**
    * Compares references, so this is true only when the same CollectionElement instance was passed
    * for both the collection and the drawer collection. An equal but distinct instance gives
    * false.
    */
   public boolean isTopLevelElement() {
      return _drawerCollectionElement == _collectionElement;
   }
}
