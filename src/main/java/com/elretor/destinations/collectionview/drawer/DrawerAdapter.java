/*
 * Builds and keeps current the rows of a navigation drawer RecyclerView: an optional logo row with
 * a divider, one row per viewable drawer-collection element, then a divider, an optional
 * sign-in/out row and a settings row. Signal handlers attached in the constructor and in
 * setCollectionContext react to auth, collection, chunk, element and logo changes. They post
 * _updateDrawer to the UI thread, which rebuilds the list and then refreshes the selection that
 * the row holders read through a shared Selector. Drawer content appears only after
 * setCollectionContext, and onDestroy detaches the handlers. Paging of the drawer collection runs
 * on the executor, one request at a time, and repeats while the leading chunk is incomplete.
 */
package com.elretor.destinations.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elretor.destinations.R;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeDrawerDivider;
import com.elretor.destinations.chrome.ChromeView;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.chrome.DrawerMenuItemView;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EdgeAuthToken;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ChunkElementsAddedData;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.IChunkList;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.collection.CollectionLoadMoreElementsOperation;
import com.elretor.destinations.operation.exceptions.OperationException;
import com.elretor.destinations.operation.update.EntityUpdateCheckOperation;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder>
{
   /**
    * Later cast both to Activity and to CollectionActivity, so the context passed in must be a
    * CollectionActivity.
    */
   private final Context _context;
   private final ThreadUtils _threadUtils;
   /**
    * Null until setCollectionContext; it is read and written inside synchronized blocks on this
    * adapter because the auth handler reads it too.
    */
   private CollectionElement _topLevelCollectionElement;
   /**
    * One Selector is handed to every holder this adapter creates, so setting the selection here
    * decides which rows bind as highlighted.
    */
   private final Selector<CollectionElement> _selector;
   /**
    * Backing list for the adapter: positions used by getItemCount, getItemViewType and
    * onBindViewHolder index into it, and updateList clears and refills it.
    */
   private final List<DrawerMenuItem> _drawerItems;
   /**
    * Null until setCollectionContext; updateList, updateSelection and loadMoreElementsIfNecessary
    * skip their collection work while it is null.
    */
   private CollectionContext _collectionContext;
   private final AuthenticationModel _authModel;
   private final SettingsService _settingsService;
   /**
    * The most recently inflated logo view; refreshBrandImage always loads into whatever this
    * points to when the UI-thread step runs.
    */
   private      ImageView         _brandImage;
   private final Executor          _executor;
   /**
    * Cleared when a logo load fails so later rebuilds leave out both the logo row and its divider;
    * set back to true when the publication's logo changes.
    */
   private       boolean           _showBrandImage            = true;
   private final ChromeCustomization _chromeCustomization;
   private final EntitlementHelper _entitlementHelper;
   /**
    * Set by the first caller that starts a load-more task and reset when that task ends, so at
    * most one task is started at a time.
    */
   private final AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);
   /**
    * The chunk currently carrying _elementsAddedHandler; kept so the handler can be moved on a
    * chunk merge and removed in onDestroy.
    */
   private       ISignalingPagedChunk _leadingChunk         = null;
   
   /**
    * Subscribes to auth changes before the first build, so sign-in changes are seen even before
    * any collection context exists; with no context the first list is just a divider, an optional
    * sign-in row and settings.
    */
   public DrawerAdapter(Context context, ThreadUtils threadUtils, SignalFactory signalFactory, AuthenticationModel authModel, SettingsService settingsService, Executor executor, ChromeCustomization chromeCustomization, EntitlementHelper entitlementHelper)
   {
      _context = context;
      _topLevelCollectionElement = null;
      _threadUtils = threadUtils;
      _selector = new Selector<>(signalFactory);
      _drawerItems = new ArrayList<>();
      _collectionContext = null;
      _authModel = authModel;
      _authModel.getChangedSignal().add(_authChangeHandler);
      _settingsService = settingsService;
      _executor = executor;
      _chromeCustomization = chromeCustomization;
      _entitlementHelper = entitlementHelper;
      
      // The drawer initially has some menu elements that are not connected to a collection
      _updateDrawer.run();
   }
   
   /**
    * Attaches handlers to the drawer element, its reference, the drawer collection, its chunk list
    * and its leading chunk, then rebuilds immediately on the calling thread and starts paging; the
    * context must supply a drawer element and a drawer collection.
    */
   public void setCollectionContext(CollectionContext context)
   {
      _collectionContext = context;
      synchronized(this)
      {
         _topLevelCollectionElement = context.getDrawerCollectionElement();
         _topLevelCollectionElement.getChangedSignal().add(_collectionElementChangeHandler);
         _topLevelCollectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
      }
      _collectionContext.getDrawerCollection().getChangedSignal().add(_collectionChangeHandler);
      _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
      // Captured here so the element-added listener can later be removed from, or moved off,
      // exactly this chunk.
      _leadingChunk = _collectionContext.getDrawerCollection().getLeadingChunk();
      _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
      // Runs directly rather than being posted, so the rows for an already loaded collection are
      // built before this method returns.
      _updateDrawer.run();
      loadMoreElementsIfNecessary();
   }
   
   /**
    * Undoes the subscriptions made in the constructor and setCollectionContext; the drawer element
    * is read under the same lock used when it was set.
    */
   public void onDestroy()
   {
      _authModel.getChangedSignal().remove(_authChangeHandler);
      // Before a context is set nothing beyond the auth handler is attached, so the rest is skipped.
      if (_collectionContext != null)
      {
         synchronized (this)
         {
            if (_topLevelCollectionElement != null)
            {
               _topLevelCollectionElement.getChangedSignal().remove(_collectionElementChangeHandler);
               _topLevelCollectionElement.getUnversionedReference().getChangedSignal().remove(_referenceChangedHandler);
            }
         }
         _collectionContext.getDrawerCollection().getChangedSignal().remove(_collectionChangeHandler);
         _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);
         _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
         // This handler is attached only when a logo row holder is created in onCreateViewHolder.
         _collectionContext.getPublication().getCurrent().getChangedSignal().remove(_publicationChangeHandler);
      }
   }
   
   /**
    * Update the drawer menu's list of items
    */
   private synchronized void updateList()
   {
      // Drop items and rebuild
      _drawerItems.clear();
      
      // Insert Drawer items with a top-level collection
      if (_collectionContext != null)
      {
         // For Drawer, we need to query for the Drawer collection
         Collection collection = _collectionContext.getDrawerCollection();
         
         // If the Drawer collection is still a shell, we cannot populate the Drawer
         if (collection.isShell())
            return;
         
         // Get the articles and link Collections of the drawer collection
         ISignalingPagedChunk elements = collection.getLeadingChunk();
   
         // The logo row needs both _showBrandImage and a non-empty logo href; for example, after a
         // failed logo load the list starts directly with the first collection element.
         Publication publication = _collectionContext.getPublication().getCurrent();
         if (_showBrandImage && publication.getLogoHref() != null && !publication.getLogoHref().isEmpty())
         {
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.BRANDING_IMAGE, publication.getLogoHref()));
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
         }
         if (elements != null)
         {
            List<CollectionElement> viewableElements = null;
   
            // Grab a copy of the collection elements at the time of sampling
            viewableElements = new ArrayList<>(elements.getViewableElements());
   
            // Render primary drawer items
            for (CollectionElement e : viewableElements)
            {
               // Only articles not hidden from the browse page and collections become rows; any
               // other content type is skipped.
               ContentElement content = e.getContentElement();
               if (content instanceof Article)
               {
                  if (!((Article)content).hideFromBrowsePage())
                  {
                     _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, e));
                  }
               }
               else if (content instanceof Collection)
               {
                  _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, e));
               }
            }
         }
      }
      
      // Add settings drawer item and sign in drawer items
      {
         // Added on every rebuild, so even without a context the list holds at least two rows:
         // this divider and settings.
         _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
   
         // If the we have authentication use the sign in/out option
         if (_authModel.hasAuthentication() && ! _chromeCustomization.shouldHideAuthenticationFromDrawer())
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SIGN_IN, _authModel));
         
         _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));
      }
      
      // Called here as well as in updateSelection, so even callers that only rebuild the list
      // refresh the RecyclerView.
      notifyDataSetChanged();
   }
   
   /**
    * A scrollPosition change on the top-level element only moves the highlight; the rows
    * themselves are not rebuilt.
    */
   private final Signal.Handler<List<PropertyChange<CollectionElement>>> _collectionElementChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>()
   {
      @Override
      public void onDispatch(List<PropertyChange<CollectionElement>> events)
      {
         for(PropertyChange<CollectionElement> e : events)
         {
            if (e.getPropertyName().equals("scrollPosition"))
            {
               updateSelection();
            }
         }
      }
   };
   
   /**
    * A new currentVersion of the drawer reference means the collection content may differ, so the
    * whole list is rebuilt on the UI thread.
    */
   private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>()
   {
      @Override
      public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> events)
      {
         for(PropertyChange<UnversionedReference<ContentElement>> e : events)
         {
            if (e.getPropertyName().equals("currentVersion"))
            {
               _threadUtils.runOnUiThread(_updateDrawer);
            }
         }
      }
   };
   
   /**
    * Rebuilds first and then refreshes the selection, so the posted notify in updateSelection
    * covers the new rows.
    */
   private final Runnable _updateDrawer = new Runnable()
   {
      @Override
      public void run()
      {
         updateList();
         updateSelection();
      }
   };
   
   private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangeHandler = new Signal.Handler<List<PropertyChange<Collection>>>()
   {
      @Override
      public void onDispatch(List<PropertyChange<Collection>> events)
      {
         for (PropertyChange<Collection> e : events)
         {
            if (e.getPropertyName().equals("chunks"))
            {
               // Drawer menu items might have changed; populate the drawer menu's item list
               // from the model and update the RecyclerView.
               _threadUtils.runOnUiThread(_updateDrawer);
            }
         }
      }
   };
   
   /**
    * hasAuthentication decides whether the sign-in row exists and isSignedIn decides its text, so
    * both trigger a rebuild; a sign-in change may also start a visibility check on the drawer
    * collection.
    */
   private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authChangeHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>()
   {
      @Override
      public void onDispatch(List<PropertyChange<AuthenticationModel>> events)
      {
         for (PropertyChange<AuthenticationModel> e : events)
         {
            if ("hasAuthentication".equals(e.getPropertyName()))
            {
               _threadUtils.runOnUiThread(_updateDrawer);
            }
            else if ("isSignedIn".equals(e.getPropertyName()))
            {
               _threadUtils.runOnUiThread(_updateDrawer);
               CollectionElement topLevelCollectionElement;
               // Reads the element under the lock into a local so the null check and the later use
               // see the same reference.
               synchronized (DrawerAdapter.this)
               {
                  topLevelCollectionElement = _topLevelCollectionElement;
               }

               // No collection context yet, so there is nothing to check
               if (topLevelCollectionElement != null && topLevelCollectionElement.getUnversionedReference().shouldTryAutoVisibilityUpdate())
               {
                  // Blocks this handler's thread until the visibility check finishes.
                  updateCollectionVisibility();
               }
            }
         }
      }
   };

   /**
    * Starts a visibility check on the top-level reference and waits for it; any exception,
    * including a failed wait, is logged and not rethrown.
    */
   private void updateCollectionVisibility()
   {
      try
      {
         CollectionElement topLevelCollectionElement;
         synchronized (this)
         {
            topLevelCollectionElement = _topLevelCollectionElement;
         }

         EntityUpdateCheckOperation op = topLevelCollectionElement.getUnversionedReference().checkForVisibility();
         op.waitForCompletion();
      }
      catch (Exception e)
      {
         DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for visibility");
      }
   }
   
   /**
    * Any elements added to the leading chunk may add rows, so the list is rebuilt on the UI
    * thread.
    */
   private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>()
   {
      @Override
      public void onDispatch(ChunkElementsAddedData data)
      {
         // Drawer menu items might have changed; populate the drawer menu's item list
         // from the model and update the RecyclerView.
         _threadUtils.runOnUiThread(_updateDrawer);
      }
   };
   
   /**
    * When the chunk being listened to is merged into another one, the listener moves to the merged
    * chunk so later element-added signals still reach the adapter; merges that do not involve it
    * are ignored.
    */
   private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>()
   {
      @Override
      public void onDispatch(PropertyChange<IChunkList> event)
      {
         // Update _leadingChunk and re-wire its Signals.
         ISignalingPagedChunk oldChunk = (ISignalingPagedChunk)event.getOldValue();
         ISignalingPagedChunk newChunk = (ISignalingPagedChunk)event.getNewValue();
         synchronized (DrawerAdapter.this)
         {
            // Identity comparison: only the exact chunk object being listened to is swapped.
            if (_leadingChunk == oldChunk)
            {
               _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
               _leadingChunk = newChunk;
               _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
            }
         }
      }
   };
   
   /**
    * A logo change re-enables the logo row and reloads the image into the current logo view.
    */
   private Signal.Handler<List<PropertyChange<Publication>>> _publicationChangeHandler = new Signal.Handler<List<PropertyChange<Publication>>>()
   {
      @Override
      public void onDispatch(List<PropertyChange<Publication>> events)
      {
         for (PropertyChange<Publication> e : events)
         {
            if (e.getPropertyName().equals("logo"))
            {
               _showBrandImage = true;
               refreshBrandImage();
            }
         }
      }
   };
   
   @Override
   public int getItemCount()
   {
      return _drawerItems.size();
   }
   
   /**
    * Maps rows to the three layouts built in onCreateViewHolder: 1 for dividers, 2 for the logo,
    * and 0 for all text rows (collection elements, sign-in, settings, my projects, test activity).
    */
   @Override
   public int getItemViewType(int position)
   {
      DrawerMenuItem item = _drawerItems.get(position);
      switch (item.type)
      {
         case DIVIDER:
            return 1;
         case BRANDING_IMAGE:
            return 2;
         default:
            return 0;
      }
   }
   
   /**
    * Each call registers the drawer root ChromeView for menu styling, then inflates the layout
    * matching the view type and registers it as well.
    */
   @Override
   public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      DrawerItemHolder holder = null;
   
      ChromeView cv = (ChromeView)parent.getRootView().findViewById(R.id.drawer);
      _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, cv);
            
      if (viewType == 0)
      {
         DrawerMenuItemView menuItemView = (DrawerMenuItemView)LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_menu_item, parent, false);
         _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, menuItemView);
   
         holder = new DrawerItemHolder(menuItemView, _selector, (CollectionActivity)_context);
      }
      else if (viewType == 1)
      {
         ChromeDrawerDivider drawerDivider = (ChromeDrawerDivider)LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_divider, parent, false);
         _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, drawerDivider);
         
         holder = new DrawerItemHolder(drawerDivider, _selector, (CollectionActivity)_context);
      }
      else if (viewType == 2)
      {
         // Only the logo view is kept in a field, because refreshBrandImage loads into it later; a
         // newly created logo holder replaces the previous reference.
         _brandImage = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_image, parent, false);
         refreshBrandImage();
         _collectionContext.getPublication().getCurrent().getChangedSignal().add(_publicationChangeHandler);
         holder = new DrawerItemHolder(_brandImage, _selector, (CollectionActivity)_context);
      }
      return holder;
   }
   
   /**
    * Works in two steps: on the executor it builds the delivery URL and fetches the edge-auth
    * token, then on the UI thread it starts a Glide load into _brandImage unless the activity is
    * already destroyed.
    */
   private void refreshBrandImage()
   {
      Runnable runnable = new Runnable()
      {
         @Override
         public void run()
         {
            final Publication publication = _collectionContext.getPublication().getCurrent();

            String path = _settingsService.createDeliveryUrlOnUiThread(publication.getLogoHref());
            final EdgeAuthToken token = _entitlementHelper.fetchGlideThumbnailEdgeAuthToken(publication);
            final String url = path;

            LazyHeaders.Builder lazyHeadersBuilder = new LazyHeaders.Builder();
            // The token header is sent only when a token was returned; otherwise the request goes
            // out with empty headers.
            if (token != null)
            {
               lazyHeadersBuilder.addHeader("x-dps-edgeauth-token", token.token);
            }
            final Headers headers = lazyHeadersBuilder.build();

            _threadUtils.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  Activity activity = (Activity)_context;

                  if (!activity.isDestroyed())
                  {
                     // DiskCacheStrategy.SOURCE caches the downloaded original data rather than
                     // resized results.
                     Glide.with(activity)
                        .load(new GlideUrl(url, headers))
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .listener(new RequestListener<GlideUrl, GlideDrawable>()
                        {
                           @Override
                           public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource)
                           {
                              // On failure the logo is dropped: with the flag cleared, the rebuild
                              // omits the logo and its divider, so the first collection element
                              // moves up to position 0.
                              _showBrandImage = false;
                              updateList();
                              notifyDataSetChanged();
                              return false;
                           }

                           @Override
                           public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
                           {
                              // Returning false in both callbacks leaves Glide's normal handling
                              // of the target in place.
                              return false;
                           }
                        })
                        .into(_brandImage);
                  }
               }
            });
         }
      };
      
      // Build the URL and headers on a background thread, then load on the UI thread
      _executor.execute(runnable);
   }
   
   @Override
   public void onBindViewHolder(DrawerItemHolder holder, int position)
   {
      // The holder decides text, click action and highlight from the item and the shared Selector.
      holder.bindMenuItem(_drawerItems.get(position));
   }
   
   /**
    * Updates the selection on the drawer
    */
   private void updateSelection()
   {
      // Set selected item on drawer for UX
      if (_collectionContext != null && !_collectionContext.getDrawerCollection().isShell())
      {
         // Persist the selection state in the Drawer
         CollectionElement focusedElement = _collectionContext.getCollectionElementInFocus();
         
         // The focused element may be null, and holders then find no selected row.
         _selector.setSelection(focusedElement);
         
         // Drop seleced and reselect
         _threadUtils.runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               notifyDataSetChanged();
            }
         });
      }
   }
   
   /**
    * Retrive the index of the selected drawer item
    *
    * @return the index of the selected item, or -1 if there is none
    */
   public int getSelectedIndex()
   {
      // If there is no selection, don't count up
      CollectionElement selection = _selector.getSelection();
      // The index counts every row, including logo and dividers, so it is an adapter position; for
      // example, with logo, divider, A, B, selecting B returns 3.
      if(selection != null)
      {
         // Iterate thru drawer items, and count up the index of the item that is a collection element that the collection selected element equals
         int i = 0;
         for(DrawerMenuItem item : _drawerItems)
         {
            if(item.type.equals(DrawerMenuItem.ItemType.COLLECTION_ELEMENT))
            {
               // Matched with equals against the row's element, so an equal but separate element
               // object still counts as selected.
               if( item.extra.equals(selection) )
               {
                  return i;
               }
            }
            i++;
         }
      }
      
      return -1;
   }
   
   /**
    * Updates the drawer menu's list of items if needed.
    */
   public void updateIfNeeded() { loadMoreElementsIfNecessary(); }
   
   /**
    * Load more elements if we still have some to load. Note that _isLoadMoreRequested is atomic
    * so that the compareAndSet ensures only the "first" request succeeds.
    */
   private void loadMoreElementsIfNecessary()
   {
      if (_collectionContext != null)
      {
         // Get the Drawer collection.
         final Collection drawerCollection = _collectionContext.getDrawerCollection();
         
         // Check its leading chunk to see if we have any more elements to load.
         final ISignalingPagedChunk chunk = drawerCollection.getLeadingChunk();
         
         if (chunk != null && !chunk.isComplete())
         {
            // compareAndSet lets only one caller start a task; the others return at once while a
            // page is loading.
            if (_isLoadMoreRequested.compareAndSet(false, true))
            {
               _executor.execute(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     CollectionLoadMoreElementsOperation op = drawerCollection.loadMoreElements(chunk,
                        ISignalingPagedChunk.LoadMoreOption.NEXT);
                     if (op != null)
                     {
                        try
                        {
                           op.waitForCompletion();
                        }
                        catch (OperationException e)
                        {
                           // Log the exception and continue.
                           DpsLog.w(DpsLogCategory.DRAWER, e, "Load more operation exception.");
                        }
                        catch (InterruptedException e)
                        {
                           // Log the exception and bail.
                           DpsLog.w(DpsLogCategory.DRAWER, e, "Load more operation interrupted.");
                           // The finally block below still runs after this return, so the flag is
                           // reset even when interrupted.
                           return;
                        }
                        finally
                        {
                           // Reset before the recursive check, otherwise that check would fail its
                           // own compareAndSet and paging would stop.
                           _isLoadMoreRequested.set(false);
                           // Only a completed operation continues the chain; after a failure,
                           // paging waits for the next updateIfNeeded or setCollectionContext.
                           if (op.getState() == OperationState.COMPLETED)
                           {
                              // The load more request completed; check whether more elements remain.
                              loadMoreElementsIfNecessary();
                           }
                        }
                     }
                     else
                     {
                        // A null operation starts nothing, so the flag is freed at once for the
                        // next request.
                        _isLoadMoreRequested.set(false);
                     }
                  }
               });
            }
         }
      }
   }
}
