/*
 * Shows an HTML article in a web view held by a container that fills its space. The web view is
 * created lazily the first time setContentLifecycle receives a state other than EXIT_FAR, and it
 * is torn down when EXIT_FAR arrives. The constructor injects its fields, works out the content
 * URI and registers three signal handlers. unloadController removes those handlers, and
 * registerHandlers adds them back when the view is reloaded, with _handlersRegistered guarding
 * against duplicates. A focus distance of 0 triggers open and view analytics, whether it comes
 * from construction, a fragment start or a focus change. The ready, scroll-position and
 * named-anchor handlers only act while _htmlAssetView exists.
 */
package com.elretor.destinations.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.analytics.ArticleEvents;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.content.ContentFactory;
import com.elretor.destinations.content.HtmlAssetView;
import com.elretor.destinations.content.IContent;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.signal.ChangeSignalMessage;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.webview.DpsAbstractWebView;

import java.util.List;

import javax.inject.Inject;

/*
 * A subclass of AbstractArticleContentViewController used for creating HTML content (as opposed
 * to Layout content).
 */

public class HtmlArticleContentViewController extends AbstractArticleContentViewController
      implements DpsAbstractWebView.ScrollListener {

   /**
    * This field is null until the inject call in the constructor runs.
    */
   @Inject ContentFactory     _contentFactory;
   /**
    * A value of 0 marks the focus article, and any other value means it is not in focus.
    */
   protected int              _distanceFromFocusArticle   = Integer.MAX_VALUE;
   @Inject ArticleViewUtils   _articleViewUtils;
   private final CollectionEvents _collectionEvents;
   private final ArticleEvents _articleEvents;

   private final DynamicContentContext                        _contentContext;
   private final HtmlAssetViewContainer                       _webViewContainer;
   private final Uri                                          _webViewUri;
   /**
    * This is non-null only between its lazy creation in setContentLifecycle and unloadController,
    * and most members check for that.
    */
   private HtmlAssetView                                      _htmlAssetView              = null;
   private final Signal.Handler<Void>                         _fragmentStartedHandler;
   /**
    * This flag stops a second registerHandlers call from adding each handler twice.
    */
   private boolean                                            _handlersRegistered         = false;

   public HtmlArticleContentViewController(CollectionContext collectionContext,
                                           DynamicContentContext contentContext,
                                           int distanceFromFocusArticle,
                                           SignalFactory signalFactory,
                                           CollectionEvents collectionEvents,
                                           ArticleEvents articleEvents) {
      super(collectionContext, signalFactory);

      // Injection has to happen before the next lines, because _articleViewUtils is used to build
      // _webViewUri. The handler fields are already set here, since instance initializers run
      // right after super().
      MainApplication.getApplication().getApplicationGraph().inject(this);

      _contentContext = contentContext;
      _distanceFromFocusArticle = distanceFromFocusArticle;
      // The URI is computed once per controller and reused each time the view is recreated.
      _webViewUri = _articleViewUtils.getDynamicContentHtmlUri(_contentContext.getDynamicContent());
      _webViewContainer = new HtmlAssetViewContainer(collectionContext.getActivity());

      _collectionEvents = collectionEvents;
      _articleEvents = articleEvents;
      // When the fragment starts again, the view is tracked again, but only if this article
      // currently has focus.
      _fragmentStartedHandler = new Signal.Handler<Void>() {
         @Override
         public void onDispatch(Void data) {
            if (_distanceFromFocusArticle == 0) {
               onFocus();
            }
         }
      };
      registerHandlers();
      
      // A controller built as the focus article tracks its open and view straight away, without
      // waiting for a focus change.
      if (_distanceFromFocusArticle == 0) {
         onFocus();
      }
   }

   /**
    * Adds the three handlers that unloadController removes, unless they are already added.
    */
   private void registerHandlers() {
      if (!_handlersRegistered) {
         _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
         _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
         _contentContext.getDynamicContent().getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
         _handlersRegistered = true;
      }
   }

   @Override
   public View getView() {
      return _webViewContainer;
   }

   @Override
   public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
      super.setMaxDimensions(maxDimensions, viewableElementIndex);

      // Jupiter HTML articles fill the container; others are scaled from the article's own dimensions.
      if (_articleViewUtils.isJupiterHtmlArticle(_contentContext.getDynamicContent())) {
         _webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
               ViewGroup.LayoutParams.MATCH_PARENT));
      } else {
         // Scale the article to fit within the maximum dimensions, keeping its aspect ratio.
         if (maxDimensions != null) {
            // This cast assumes the dynamic content is an Article.
            Dimension articleDimensions = ((Article)_contentContext.getDynamicContent()).getDimensions();
            float horizScale = maxDimensions.width / (float)articleDimensions.width;
            float vertScale = maxDimensions.height / (float)articleDimensions.height;
            // The smaller scale is chosen so both sides fit. For example, with a maximum of
            // 1000x800 and an article of 500x500, the scales are 2.0 and 1.6, so 1.6 is used and
            // the size becomes 800x800.
            float chosenScale = Math.min(horizScale, vertScale);
            ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams((int)(articleDimensions.width * chosenScale), (int)(articleDimensions.height * chosenScale));
            // When maxDimensions is null, the existing layout params are left as they are.
            _webViewContainer.setLayoutParams(layoutParams);
         }
      }
   }

   @Override
   public void unloadController() {
      // Ensure that we persist the collection element before unloading.
      _contentContext.getCollectionElement().backgroundPersist();
      
      // Clean up the webView if it exists.
      if (_htmlAssetView != null) {
         // Cleanup runs in this order: stop scroll callbacks, move the content to far-exit,
         // release the web view, and then drop the reference. Setting the reference to null lets
         // setContentLifecycle create a new view later.
         _htmlAssetView.removeScrollListener(this);

         // Sets the content to out of view before fully releasing it.
         _htmlAssetView.getLifecycleDelegate().onExitFar();

         _htmlAssetView.releaseWebView();
         _htmlAssetView = null;
         _webViewContainer.removeAllViews();
      }
      // The handlers are removed even when no view was loaded.
      _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
      _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
      _contentContext.getDynamicContent().getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
      _handlersRegistered = false;
   }

   @Override
   public void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
      // Only changes into or out of focus have an effect. Going from 0 to 2 persists the element,
      // going from 3 to 0 tracks a view, and going from 0 to 0 or from 2 to 3 does neither.
      if (_distanceFromFocusArticle == 0 && distance != 0) {
         // Moving out of focus, persist the collection.
         _contentContext.getCollectionElement().backgroundPersist();
      } else if (_distanceFromFocusArticle != distance && distance == 0) {
         // Moving into focus, track the view.
         onFocus();
      }

      _distanceFromFocusArticle = distance;

      // This field is inherited, and setFragmentAdded reads it.
      _visibleToUser = visibleToUser;
   }

   // Dispatches a disappear event to visible, loaded content when the fragment is being removed.
   @Override
   public void setFragmentAdded(boolean isFragmentAdded) {
      // This only acts on a change from added to not added, and it reads the old flag before super
      // updates it.
      if (_isFragmentAdded && _isFragmentAdded != isFragmentAdded) {
         // Will be removed - check if we should notify an appropriate disappear event.
         if (_visibleToUser && _htmlAssetView != null && _htmlAssetView.hasLoadCompleted()) {
            _htmlAssetView.dispatchOnDisappear();
         }
      }
      super.setFragmentAdded(isFragmentAdded);
   }

   private void onFocus() {
      // The parent collection's open is tracked only when the context has a collection element,
      // while the article view is always tracked.
      CollectionElement parentCE = _collectionContext.getCollectionElement();
      if (parentCE != null) {
         _collectionEvents.trackOpen(parentCE, _collectionContext);
      }

      _articleEvents.trackView(_contentContext.getCollectionElement());
   }

   @Override
   public void setImmediateVisibility(boolean visibleToUser) {
      // No action.
   }

   @Override
   public void onLifecycleUpdateStarting() {
      // No action.
   }

   /**
    * Always reports success without adding any estimate.
    */
   @Override
   public boolean addMemoryEstimate(WindowLocation sizeClass) {
      // No action, HTML content does not currently estimate memory.
      return true;
   }

   @Override
   public void updateWindowSize(WindowSize windowSize) {
      // HTML content simply consumes the center size state, others are ignored.
      windowSize.consumeCenterLocation();
   }

   @Override
   public void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
      // Exiting far unloads the controller and returns before any view is created.
      if (state == IContentLifecycle.LifecycleState.EXIT_FAR) {
         unloadController();
         return;
      }
      
      if (_htmlAssetView == null) {
         // Adds back the handlers that a previous unloadController removed.
         registerHandlers();
         // The cast assumes the content is an Article, whose migrated flag is passed to the
         // factory.
         _htmlAssetView = _contentFactory.getContentForHtmlUri(_collectionContext,
                                                               _contentContext,
                                                               _webViewUri,
                                                               ((Article)_contentContext.getDynamicContent()).isMigrated());
         
         WebView webView = (WebView)_htmlAssetView.getView();
         // When caching is turned off, the cache is cleared before any content loads.
         if (!_contentContext.isWebViewCachingEnabled()) {
            webView.clearCache(true);
         }
         webView.setLayoutParams(new ViewGroup.LayoutParams(
               ViewGroup.LayoutParams.MATCH_PARENT,
               ViewGroup.LayoutParams.MATCH_PARENT));

         // Registers this controller so its onScrollEnd receives the view's scroll ends.
         _htmlAssetView.addScrollListener(this);

         _webViewContainer.addView(webView);

         // Add ready to display handler then trigger the handler (which will usually be ready by that time).
         _htmlAssetView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
         // If the content is not yet FULL, this call does nothing, and the signal registered just
         // above calls the handler again later.
         _readyHandler.onDispatch(_htmlAssetView);
      }
      
      // By this point _htmlAssetView is non-null, and EXIT_FAR has already returned, so the
      // default case only catches states not listed here.
      switch (state) {
         case IN_VIEW:
            _htmlAssetView.getLifecycleDelegate().onInView();
            break;
         case NEAR:
            _htmlAssetView.getLifecycleDelegate().onNear(0, location);
            break;
         case FAR:
            _htmlAssetView.getLifecycleDelegate().onFar(0, location);
            break;
         case OUTSIDE:
            _htmlAssetView.getLifecycleDelegate().onOutside();
            break;
         default: {
            // Catch if someone adds an enum and does not handle it.
            throw new IllegalStateException("Unhandled lifecycle state: " + state);
         }
      }
   }

   @Override
   public void setContentScaleToDefault() {
      // No action, HTML content does not currently rescale.
   }

   /**
    * Stacks every visible child at the origin and sizes it to the container's full bounds.
    */
   private static class HtmlAssetViewContainer extends ViewGroup {
      public HtmlAssetViewContainer(Activity activity) {
         super(activity);
      }

      // Takes the full available size and measures children with it as an upper bound.
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         int width = MeasureSpec.getSize(widthMeasureSpec);
         int height = MeasureSpec.getSize(heightMeasureSpec);
         setMeasuredDimension(width, height);
         for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                  MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
         }
      }

      @Override
      protected void onLayout(boolean changed, int l, int t, int r, int b) {
         int width = getWidth();
         int height = getHeight();
         int left = 0;
         int top = 0;
         for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getVisibility() != View.GONE) {
               // Children are stretched to the container's size whatever they measured, and they
               // overlap one another.
               v.layout(left, top, left + width, top + height);
            }
         }
      }
   }

   @Override
   public void onScrollEnd(DpsAbstractWebView.Direction yDirection) {
      // Only vertical scroll ends are tracked, and any other direction is ignored.
      if (yDirection == DpsAbstractWebView.Direction.DOWN || yDirection == DpsAbstractWebView.Direction.UP) {
         _articleEvents.trackScroll(_contentContext.getCollectionElement());
      }
   }

   @Override
   public Bundle onSaveInstanceState() {
      // Because super may return null, a new Bundle is created only when a loaded view has state
      // to add.
      Bundle savedState = super.onSaveInstanceState();
      if (_htmlAssetView != null) {
         if (savedState == null) {
            savedState = new Bundle();
         }
         _htmlAssetView.saveState(savedState);
      }

      DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
            "HtmlArticleContentViewController(%x).onSaveInstanceState(%x)",
            this.hashCode(),
            (savedState != null ? savedState.hashCode() : 0));

      // Returns null when super returns null and no view is loaded.
      return savedState;
   }

   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);

      DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
            "HtmlArticleContentViewController(%x).onRestoreInstanceState(%x)",
            this.hashCode(),
            (savedInstanceState != null ? savedInstanceState.hashCode() : 0));

      // Saved state is passed only to a view that is already loaded, so a restore that arrives
      // before the view is created is not applied to it.
      if (_htmlAssetView != null && savedInstanceState != null) {
         _htmlAssetView.restoreState(savedInstanceState);
      }
   }

   //tracks whether HTML content is ready to be rendered
   private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>() {
       @Override
       public void onDispatch(IContent data) {
          IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
          // Any ready state other than FULL is ignored. Once ready, the view scrolls back to its
          // saved position.
          if (readyState == IContentLifecycle.ReadyState.FULL) {
             setReadyToDisplay(true);
             if (_htmlAssetView != null) {
                _htmlAssetView.scrollToLastSavedPosition();
             }
          }
       }
   };

   // Restores the saved scroll position when another caller changes the element's scroll position.
   private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler =
      new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
         @Override
         public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
            // The origin of each scrollPosition change is cast to ScrollDescriptor. Changes that
            // came from this view's own scrolling are skipped, so the view does not jump back on
            // its own scroll.
            for (PropertyChange<CollectionElement> change : changes) {
               if ("scrollPosition".equals(change.getPropertyName())) {
                  NavigationController.ScrollDescriptor scrollDescriptor = (NavigationController.ScrollDescriptor)change.getOrigin();
                  if (scrollDescriptor.caller != _htmlAssetView && _htmlAssetView != null) {
                     _htmlAssetView.scrollToLastSavedPosition();
                  }
               }
            }
         }
      };
   
   /**
    * Passes the article's named anchor to the web view. The anchor is read and reset only while a
    * view is loaded, so it is used once and stays unread otherwise.
    */
   private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>() {

      @Override
      public void onDispatch(ChangeSignalMessage<String> message) {
         // Senders that are not an Article are ignored.
         Object sender = message.getSender();
         if (sender instanceof Article) {
            if (_htmlAssetView != null) {
               String namedAnchor = ((Article)sender).getAndResetNamedAnchor();
               _htmlAssetView.navToNamedAnchor(namedAnchor);
            }
         }
      }
   };
}
