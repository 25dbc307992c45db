/*
 * Exposes content, image, entitlement and download information to JavaScript running in a Cordova
 * web view. execute matches the action name and reads positional arguments from the JSON array.
 * getInfo and getContentLocation answer at once; every other action queues a Runnable on the
 * background executor, which may block on database lookups, network operations or Glide downloads
 * before it calls success or error. Entities are resolved by name or id through the database
 * utilities and the entity factory, fetched or refreshed while still shells, and turned into JSON
 * by entityToJSON and the metadata helpers, all of which route values through parse. Failures are
 * sent as the integer codes declared below, and saving streams progress on one kept-alive callback
 * before its final result.
 */
package com.elretor.destinations.extensibility.context;

import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.common.base.Strings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.collectionview.pinning.PinProgressState;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.Entitlement;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.extensibility.CQMCordovaPlugin;
import com.elretor.destinations.extensibility.RateLimiter;
import com.elretor.destinations.glide.DpsGlideUrl;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Banner;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.CollectionScrollPosition;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.DynamicSizedImageHref;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.IChunkList;
import com.elretor.destinations.model.Tile;
import com.elretor.destinations.model.enums.EntityType;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.OperationProgressHandler;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.collection.CollectionLoadMoreElementsOperation;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.operation.exceptions.OperationException;
import com.elretor.destinations.operation.pinning.PinCollectionOperationList;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.webview.IDpsWebViewSetting;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMContext extends CQMCordovaPlugin {

	/**
	 * Action names the JavaScript side passes to execute; each one selects one branch there.
	 */
	static final String GET_INFO = "getInfo";
	static final String GET_THUMBNAIL_IMAGE = "getThumbnailImage";
	static final String GET_BACKGROUND_IMAGE = "getBackgroundImage";
	static final String GET_ENTITY = "getEntity";
	static final String GET_SOCIAL_SHARING_IMAGE = "getSocialSharingImage";
	static final String GET_CONTENT_LOCATION = "getContentLocation"; 
	static final String GET_CHILDREN = "getChildren"; 
	static final String GET_NEXT_PAGE = "getNextPage";
	static final String GET_ENTITLEMENT_INFO = "getEntitlementInfo";
	
	static final String GET_ENTITY_STATUS = "getEntityStatus";
	static final String SAVE_ENTITY = "saveEntity";
	static final String ARCHIVE_ENTITY = "archiveEntity";
	static final String GET_SAVED_ENTITIES = "getSavedEntities";
	
	/**
	 * Keys of the JSON objects returned by getEntityStatus and saveEntity; rawEntity carries the
	 * entity's own JSON.
	 */
	static final String DOWNLOAD_PERCENT = "downloadPercent";
	static final String IS_SAVABLE = "isSavable";
	static final String DOWNLOAD_STATE = "downloadState";
	static final String RAW_ENTITY = "rawEntity";
	
	/**
	 * Integer codes passed to callbackContext.error; the callback receives only the number, with
	 * no message.
	 */
	private static final int UNKNOWN_ERROR = 0;
	private static final int INVALID_ARGUMENT_ERROR = 10;
	private static final int ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR = 11;
	private static final int ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR = 40;
	private static final int ENTITY_IMAGE_NETWORK_ERROR = 41;
	private static final int ENTITY_IMAGE_NOT_FOUND_ERROR = 50;
	private static final int NETWORK_ERROR = 20;	
	private static final int NETWORK_RATE_LIMIT_EXCEEDED = 21;
	private static final int ENTITY_NOT_FOUND_ERROR = 61;
	private static final int NO_MORE_ENTITY_PAGES_ERROR = 72;
	private static final int WRONG_ENTITY_TYPE_ERROR = 71;
	private static final int ENTITY_PAGE_OUT_OF_DATE_ERROR = 73;
	private static final int ENTITY_OUT_OF_DATE_ERROR = 74;
	private static final int ENTITY_SAVE_FAILURE = 80;
	private static final int ENTITY_SAVE_CANCELLED = 81;
	
	/**
	 *  Throttle limit for calls to _entitlementService.refreshEntitlements
	 */
	private RateLimiter _getEntitlementInfoLimiter = new RateLimiter(25, 60);
	@Inject
	SettingsService _settingsService;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	DatabaseUtils _databaseUtils;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	EntitlementService _entitlementService;
	@Inject
	PinManager _pinManager;
	
	public CQMContext() {
		super();
		// Fills the @Inject fields from the application graph, so an instance made with new is
		// usable without going through a provider.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException 
	{
		// Stays true for every recognised action, including those that finish later on the
		// executor; false tells Cordova the action is unknown.
		boolean isValidAction = true;
		if (GET_INFO.equals(action)) 
		{
			JSONObject returnJSONObj = new JSONObject();			
			
			String currentContextTypeString = "unknown";
	
			// getInfo runs on the calling thread and reports the web view kind as article,
			// overlay, card or unknown.
			IDpsWebViewSetting.WebViewType webViewType = _dpsWebViewContext.getWebViewType();			
			
			if(webViewType == IDpsWebViewSetting.WebViewType.ARTICLE)
			{
				currentContextTypeString = "article";
			}
			else if(webViewType == IDpsWebViewSetting.WebViewType.OVERLAY)
			{
				currentContextTypeString = "overlay";
			}
			else if(webViewType == IDpsWebViewSetting.WebViewType.CARD)
			{
				currentContextTypeString = "card";
			}
			else
			{
				DpsLog.d(DpsLogCategory.WEBVIEW, "Unknown context type");
			}
			returnJSONObj.put("type", currentContextTypeString);
			
			returnJSONObj.put("entity", entityToJSON(_dpsWebViewContext.getContentElement()));
			// The collection comes from the content context, while the scroll position below comes
			// from the collection context.
			returnJSONObj.put("collection", entityToJSON(_dpsWebViewContext.getContentContext().getCollectionElement().getCollection()));
			CollectionScrollPosition scrollPosition = (CollectionScrollPosition) _dpsWebViewContext.getCollectionContext().getCollectionElement().getScrollPosition();
			// The focus index picks the current item in the viewable list, and its neighbours
			// become next and previous. With focus 2 in a list of 5, next is index 3 and previous
			// is index 1. With focus 0 there is no previous, and with focus 2 in a list of 3 there
			// is no next.
			int focusPosition = scrollPosition.getFocusIndex();
			List<CollectionElement> viewableSurroundingItems = scrollPosition.getViewableElements();
			
			ContentElement<?> nextArticle = null;
			ContentElement<?> previousArticle = null;
			
			if(viewableSurroundingItems != null)
			{
				if(viewableSurroundingItems.size() > focusPosition + 1)
				{
					nextArticle = viewableSurroundingItems.get(focusPosition + 1).getContentElement();
				}
				
				if(focusPosition > 0)
				{
					previousArticle = viewableSurroundingItems.get(focusPosition - 1).getContentElement();
				}
			}
			
			// A missing neighbour goes through entityToJSON(null), which returns null, and putting
			// null removes the key, so it is absent from the result.
			returnJSONObj.put("nextEntity", entityToJSON(nextArticle));
			returnJSONObj.put("previousEntity", entityToJSON(previousArticle));
			callbackContext.success(returnJSONObj);
		}

		else if (GET_THUMBNAIL_IMAGE.equals(action)) 
		{
			// Image lookups block on the database and on a Glide download, so they run on the
			// background executor; the Runnable reads args later, after execute has returned.
			_executor.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						String entityId = args.getString(2); //entityId
						int desiredWidth = args.getInt(0); //maxWidth
						int desiredHeight = args.getInt(1); //maxHeight
						// The entity is searched by id across articles, collections and dynamic
						// banners.
						ContentElement<?> entity = getEntity(entityId);
						
						if(entity != null)
						{
							// getImage returns null both for a missing href and for a failed
							// download. The online check below decides whether that is reported as
							// a network error or as image not found.
							File entityThumbnailImage = getImage(entity.getDynamicThumbnailHref(), entity, desiredWidth, desiredHeight);
							if(entityThumbnailImage != null)
							{
								callbackContext.success(Uri.fromFile(entityThumbnailImage).toString());							
							}
							else if(!_networkUtils.isOnline())
							{
								callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
							}
							else
							{
								callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
							}
						}
						else
						{
							callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
						}
					} 
					catch (JSONException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		}
		else if (GET_BACKGROUND_IMAGE.equals(action))
		{
			_executor.execute(new Runnable() 
			{
				@Override
				public void run()
				{
					try 
					{
						String entityId = args.getString(2); //entityId
						int desiredWidth = args.getInt(0); //maxWidth
						int desiredHeight = args.getInt(1); //maxHeight
						ContentElement<?> entity = getEntity(entityId);
						
						// Background images exist only on collections, so any other found entity
						// is rejected before a download is tried; a null entity falls through to
						// the not-found code.
						if(entity != null && !(entity instanceof Collection))
						{
							callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
						}
						else if(entity != null)
						{
							File entityThumbnailImage = getImage(((Collection) entity).getDynamicBackgroundHref(), entity, desiredWidth, desiredHeight);
							if(entityThumbnailImage != null)
							{
								callbackContext.success(Uri.fromFile(entityThumbnailImage).toString());	
							}
							else if(!_networkUtils.isOnline())
							{
								callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
							}
							else
							{
								callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
							}
						}
						else
						{
							callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
						}
					}
					catch(JSONException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		}
		else if (GET_SOCIAL_SHARING_IMAGE.equals(action))
		{
			_executor.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						String entityId = args.getString(2); //entityId
						int desiredWidth = args.getInt(0); //maxWidth
						int desiredHeight = args.getInt(1); //maxHeight
						ContentElement<?> entity = getEntity(entityId);
						
						// Only collection entities get past this check; others receive the
						// type-not-supported code.
						if(entity != null && !(entity instanceof Collection))
						{
							callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
						}
						
						else if(entity != null)
						{
							File entityThumbnailImage = getImage(entity.getDynamicSocialSharingImageHref(), entity, desiredWidth, desiredHeight);
							if(entityThumbnailImage != null)
							{
								callbackContext.success(Uri.fromFile(entityThumbnailImage).toString());	
							}
							else if(!_networkUtils.isOnline())
							{
								callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
							}
							else
							{
								callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
							}
						}
						else
						{
							callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
						}
					} 
					catch (JSONException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		}
		else if (GET_ENTITY.equals(action))
		{
			_executor.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						String entityName = args.getString(0);
						// Arguments are name, type and refresh flag. The type is lower-cased
						// before parsing, so the caller's letter case does not reach parse.
						String entityTypeString = args.getString(1).toLowerCase();  //entityType
						EntityType entityType = EntityType.parse(entityTypeString);
						boolean refresh = args.getBoolean(2);
						
						// Only these four types can be fetched; VIEW is the type this class uses
						// for collections.
						if(entityType == EntityType.ARTICLE ||
								entityType == EntityType.BANNER ||
								entityType == EntityType.DYNAMIC_BANNER ||
								entityType == EntityType.VIEW )
						{
							// A null or empty name is rejected before any lookup or network call.
							if(Strings.isNullOrEmpty(entityName))
							{
								callbackContext.error(INVALID_ARGUMENT_ERROR);
							}
							else
							{
								ContentElement<?> contentElement = getEntity(entityType, entityName, refresh);
								if(contentElement != null)
								{
									callbackContext.success(entityToJSON(contentElement));
								}
								else
								{
									callbackContext.error(ENTITY_NOT_FOUND_ERROR);
								}
							}
						}
						else
						{
							callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
						}
					} 
					catch (JSONException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		}
		else if (GET_CHILDREN.equals(action))
		{
			_executor.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						String entityId = args.getString(0);	//entityId
						String version = args.getString(1);  //version hash
						String visibilityHash = args.getString(2);
						// A JSON null in the third slot is replaced by the literal NO_HASH, which
						// then becomes part of the filtered collection id.
						if(args.isNull(2))
						{
							visibilityHash = "NO_HASH";
						}
						
						FilteredCollection filteredCollection = getFilteredCollection(entityId, version, visibilityHash);
						
						// The reference's current version is compared by identity with the
						// collection found for the requested version. Unless they are the same
						// object, the caller's page is out of date. When both are null the check
						// passes and the not-found branch answers.
						UnversionedReference<FilteredCollection> unversionedReference = _databaseUtils.getUnversionedReference(entityId);
						FilteredCollection filteredCollectionHull = unversionedReference.getCurrent();
						
						if(filteredCollectionHull != filteredCollection)
						{
							callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
						}
						else if(filteredCollection != null)
						{
							IChunkList chunklist = filteredCollection.getChunks();
							if(chunklist != null)
							{
								// The parent's id, version and visibility hash are echoed so the
								// caller can pass them back to getNextPage.
								JSONObject returnJson = collectionChunksToJSON(chunklist);
								returnJson.put("parentId", entityId);
								returnJson.put("parentVersion", version);
								returnJson.put("parentVisibilityHash", visibilityHash);
								
								callbackContext.success(returnJson);
							}
							else
							{
								callbackContext.error(UNKNOWN_ERROR);
							}
						}
						else
						{
							callbackContext.error(ENTITY_NOT_FOUND_ERROR);
						}						
					}
					catch(JSONException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		}
		else if (GET_NEXT_PAGE.equals(action))
		{
			_executor.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						String entityId = args.getString(0);	//entityId
						String version = args.getString(1);  //version hash
						String visibilityHash = args.getString(2);
						if(args.isNull(2))
						{
							visibilityHash = "NO_HASH";
						}
						
						FilteredCollection filteredCollection = getFilteredCollection(entityId, version, visibilityHash);
						UnversionedReference<FilteredCollection> unversionedReference = _databaseUtils.getUnversionedReference(entityId);
						// Same identity check as getChildren, so paging a superseded version fails
						// with the out-of-date code.
						if(unversionedReference.getCurrent() != filteredCollection)
						{
							callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
						}
						else if(filteredCollection == null)
						{
							callbackContext.error(ENTITY_NOT_FOUND_ERROR);
						}
						else
						{
							IChunkList chunklist = filteredCollection.getChunks();
							if(chunklist != null)
							{
								// Only the leading chunk is examined. If it is not yet complete,
								// the next page is loaded and this worker thread blocks until that
								// operation ends, so the returned JSON includes the new elements.
								ISignalingPagedChunk lastChunk = chunklist.getLeadingChunk();
								if(lastChunk != null)
								{
									if(!lastChunk.isComplete())
									{
										CollectionLoadMoreElementsOperation pagingOperation = filteredCollection.loadMoreElements(lastChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
										pagingOperation.waitForCompletion();
									}
									
									JSONObject returnJson = collectionChunksToJSON(chunklist);
									callbackContext.success(returnJson);
								}
								else
								{
									//Should never happen as this collection should not be a shell at this point
									callbackContext.error(UNKNOWN_ERROR);
									DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, 
											"Should never happen as collection at this point should never be a shell");
								}
							}
							else
							{
								callbackContext.error(ENTITY_NOT_FOUND_ERROR);
							}
						}						
					}
					catch(JSONException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
					}
					catch(InterruptedException interruptedException)
					{
						callbackContext.error(UNKNOWN_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, interruptedException);
					}
					catch(OperationException operationException)
					{
						callbackContext.error(UNKNOWN_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, operationException);
					}
				}
			});
		}
		else if (GET_ENTITLEMENT_INFO.equals(action))
		{
			_executor.execute(new Runnable() 
			{
				@Override
				public void run()
				{
					try 
					{
						// The argument is an array of type and name pairs. Only pairs of type
						// collection are looked up, and names with no stored collection are left
						// out of the result entirely.
						Map<String, List<String>> entityNameToProductIdMap = new HashMap<String, List<String>>();
						Set<String> productIdsToRefreshEntitlement = new LinkedHashSet<String>();
						JSONArray entityJsonIdentifierArray = args.getJSONArray(0);
						
						for(int idx = 0; idx < entityJsonIdentifierArray.length(); idx++)
						{
							JSONArray entityJsonIdentifier = entityJsonIdentifierArray.getJSONArray(idx);
							String entityType = entityJsonIdentifier.getString(0).toLowerCase();
							String entityName = entityJsonIdentifier.getString(1);
							if(entityType.equals("collection"))
							{
								Collection collection = _databaseUtils.getLatestCollectionByName(entityName);
								if(collection != null)
								{
									// A repeated name overwrites its earlier entry, so each name
									// appears once in the answer.
									entityNameToProductIdMap.put(entityName, collection.getProductIds());
								}
							}
						}
						
						// Offline, a null refresh set makes every unknown entitlement count as
						// false. Online, unknown ones add their product ids to the set instead. If
						// any ids were collected, one refresh request covers them all, and the
						// second check, again with a null set, settles each name to true or false.
						Map<String, Boolean> entityToIsEntitledMap;
						if (!_networkUtils.isOnline())
						{
							entityToIsEntitledMap = checkForExistingEntitlements(entityNameToProductIdMap, null);
						}
						else
						{
							entityToIsEntitledMap = checkForExistingEntitlements(entityNameToProductIdMap, productIdsToRefreshEntitlement);
							if(!productIdsToRefreshEntitlement.isEmpty())
							{
								// The limiter is consulted only when a refresh would actually be
								// sent, so answers built from cached entitlements are not
								// throttled.
								if(_getEntitlementInfoLimiter.isLimited())
								{
									callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
									return;
								}

								_entitlementService.refreshEntitlements(new ArrayList<>(productIdsToRefreshEntitlement));

								entityToIsEntitledMap = checkForExistingEntitlements(
										entityNameToProductIdMap, null);
							}
						}
						
						callbackContext.success(entitlementInfoMapToJson(entityToIsEntitledMap));
					} 
					catch (JSONException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
					} 
					catch (IOException e)
					{
						callbackContext.error(NETWORK_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
					}
				}
			});
		}
		else if (GET_CONTENT_LOCATION.equals(action))
		{
			// getContentLocation answers on the calling thread. For articles and cards the answer
			// is always page 0 of 1.
			JSONObject returnJson = new JSONObject();
			int pageNumber = 0;
			int totalPageCount = 0;
			
			IDpsWebViewSetting.WebViewType webViewType = _dpsWebViewContext.getWebViewType();
			if (webViewType == IDpsWebViewSetting.WebViewType.OVERLAY)
			{
				DynamicContentContext contentContext = _dpsWebViewContext.getContentContext();
				Overlay overlay = _dpsWebViewContext.getData();
				if (contentContext != null && overlay != null)
				{
					Article article = (Article) contentContext.getDynamicContent();

					int articlePageCount = article.getTiles().size();

					// An overlay's page is the lowest tile index it covers, and the total is the
					// article's tile count; an overlay on tiles 4, 2 and 7 of a 10-tile article
					// reports page 2 of 10.
					List<Tile> tiles = overlay.tiles;
					int overlayTileMin = Integer.MAX_VALUE;
					for(Tile tile : tiles)
					{
						if (tile.index < overlayTileMin)
						{
							overlayTileMin = tile.index;
						}
					}

					pageNumber = overlayTileMin;
					totalPageCount = articlePageCount;
				}
				else
				{
					DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "IOverlayView is not implemented on DpsWebViewContext(WebViewType.OVERLAY)");
				}
			}			
			else if(webViewType == IDpsWebViewSetting.WebViewType.ARTICLE || webViewType == IDpsWebViewSetting.WebViewType.CARD)
			{
				totalPageCount = 1;
				pageNumber = 0;
			}
			else
			{
				// Other web view types get the wrong-type code, and the early return skips the
				// success call below.
				callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
				return true;
			}
			
			returnJson.put("pageNumber", pageNumber);
			returnJson.put("totalPageCount", totalPageCount);
			callbackContext.success(returnJson);
		}
		else if (GET_ENTITY_STATUS.equals(action))
		{
			_executor.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						String entityName = args.getString(0);
						String entityType = args.getString(1);
						// getEntityStatus, saveEntity and archiveEntity throw JSONException, which
						// these catch blocks turn into the unknown-error code.
						getEntityStatus(entityName, entityType, callbackContext);
					} 
					catch (JSONException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		}
		else if (SAVE_ENTITY.equals(action))
		{
			_executor.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						String entityName = args.getString(0);
						String entityType = args.getString(1);
						// The third argument is passed to the pin manager as its silent flag.
						boolean isSilent = args.getBoolean(2);
						// saveEntity blocks this executor thread until the pin operation finishes,
						// and sends progress on the same callback meanwhile.
						saveEntity(entityName, entityType, isSilent, callbackContext);
					}
					catch(JSONException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		}
		else if (ARCHIVE_ENTITY.equals(action))
		{
			_executor.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						String entityName = args.getString(0);
						String entityType = args.getString(1);
						archiveEntity(entityName, entityType, callbackContext );
					}
					catch(JSONException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});
		}
		else if(GET_SAVED_ENTITIES.equals(action))
		{
			_executor.execute(new Runnable() 
			{
				@Override
				public void run() 
				{					
					getSavedEntities(callbackContext);
				}
			});
		}
		else
		{
			isValidAction = false;
		}
		return isValidAction;
	}
	
	/**
	 * Resolves a collection reference for the status, save and archive actions. Only the type
	 * collection, in any letter case, is accepted, and its id is generated as a VIEW id. A wrong
	 * type is reported to the callback here, while missing arguments are only logged. Both cases
	 * return null, and callers act on the null themselves.
	 */
	private UnversionedReference<FilteredCollection> getCollectionReference(String entityName, String entityType, CallbackContext callbackContext)
	{
		UnversionedReference<FilteredCollection> unversionedReference = null;
		if (entityType != null && entityName != null)
		{
			String lowerCaseEntityType = entityType.toLowerCase();
			if(lowerCaseEntityType.equals("collection"))
			{
				String entityId = _entityFactory.generateEntityId(EntityType.VIEW, entityName);
				unversionedReference = getUnversionedReferenceForCollection(entityName, entityId);
			}
			else
			{
				callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
				DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Unsupported entity type %s", entityType);
			}
		}
		else
		{
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing parameter entityType=%s, entityName=%s", entityType, entityName);
		}
		
		return unversionedReference;
	}
	
	private void getEntityStatus(String entityName, String entityType, CallbackContext callbackContext) throws JSONException
	{
		boolean isSavable = false;
		double downloadPercent = 0;
		int downloadState = 0;
		
		UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);
		if (unversionedReference == null)
		{
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
			return;
		}
		
		// The latest version is used. If it is still only a shell, the caller is told to fetch it
		// with getEntity first.
		FilteredCollection filteredCollectionHull = unversionedReference.getLatest();
		if(filteredCollectionHull.isShell())
		{
			callbackContext.error(ENTITY_OUT_OF_DATE_ERROR);
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Entity out of date. Call getEntity() to fetch the latest version.");
			return;
		}
		
		// Savable means pinnable and entitled; the entitlement check is told whether the device is
		// offline.
		isSavable = filteredCollectionHull.isPinnable() && filteredCollectionHull.isEntitled(!_networkUtils.isOnline());
		downloadPercent = _pinManager.getDownloadPercent(filteredCollectionHull);
		// Converts the fraction to a percentage with two decimals. If the pin manager reports
		// 0.12345, that becomes 1234.5, rounds to 1235, and divides to 12.35.
		downloadPercent = Math.round(downloadPercent * 100.0 * 100.0) / 100.0;
		
		PinProgressState pinState = _pinManager.getProgressState(filteredCollectionHull);
		
		// Progress states are mapped explicitly to codes 0 to 3. A state outside these four is
		// reported as an unknown error and nothing else is sent.
		switch (pinState)
		{
			case NONE: 
				downloadState = 0;
				break;
			case DOWNLOAD_PAUSED:
				downloadState = 1;
				break;
			case DOWNLOAD_ACTIVE:
				downloadState = 2;
				break;
			case DOWNLOAD_COMPLETE:
				downloadState = 3;
				break;
			default:
				callbackContext.error(UNKNOWN_ERROR);
				DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Unhandled download state %s", pinState);
				return;
		}
		
		JSONObject returnJsonObj = new JSONObject();
		returnJsonObj.put(IS_SAVABLE, isSavable);
		returnJsonObj.put(DOWNLOAD_PERCENT, downloadPercent);
		returnJsonObj.put(DOWNLOAD_STATE, downloadState);
		callbackContext.success(returnJsonObj);
	}
	
	private void saveEntity(String entityName, String entityType, boolean isSilent, final CallbackContext callbackContext) throws JSONException
	{
		UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);
		if (unversionedReference == null)
		{
			callbackContext.error(UNKNOWN_ERROR);
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
			return;
		}
		
		// Returns the operation that checks for an update and pins the collection, or null when
		// none was started, which is reported as a save failure.
		final PinCollectionOperationList op = _pinManager.checkForUpdateAndPinCollection(
				null, unversionedReference, isSilent);

		if (op == null)
		{
			callbackContext.error(ENTITY_SAVE_FAILURE);
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Operation not created for pinning for entity id: %s",
					unversionedReference.getEntityId());
			return;
		}

		final FilteredCollection filteredCollection = unversionedReference.getLatest();
		
		// One JSON object is shared by the initial result, the progress handler and the state
		// handler. Each of them mutates it and sends its current contents, so rawEntity is present
		// in every message.
		final JSONObject returnJson = new JSONObject();
		returnJson.put(RAW_ENTITY, entityToJSON(filteredCollection));
		OperationProgressHandler progressHandler = new OperationProgressHandler()
		{
			@Override
			protected void postRunnable(Runnable updateProgressRunnable)
			{
				_executor.execute(updateProgressRunnable);
			}

			@Override
			protected Operation<OperationProgress> getOperation()
			{
				return op;
			}

			@Override
			protected void setProgress(float percentComplete)
			{
				try 
				{
					// Same two-decimal rounding as getEntityStatus: a percentComplete of 0.5
					// becomes 5000 after scaling, then 50.0.
					returnJson.put(DOWNLOAD_PERCENT, Math.round(percentComplete * 100.0 * 100.0) / 100.0);
					// The state here is the enum's ordinal. It matches getEntityStatus's codes 0
					// to 3 only while PinProgressState declares NONE, DOWNLOAD_PAUSED,
					// DOWNLOAD_ACTIVE and DOWNLOAD_COMPLETE first and in that order.
					returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnJson);
					// Keeping the callback lets later progress and the final result reach the same
					// JavaScript callback.
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);
				}
				catch (JSONException e)
				{
					callbackContext.error(UNKNOWN_ERROR);
					DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() progress callback");
				}
			}
		};
		
		Signal.Handler<Operation<OperationProgress>> operationStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
		{
			@Override
			public void onDispatch(Operation<OperationProgress> operation) 
			{
				// Once the operation is done, the handler removes itself from the signal, so later
				// dispatches no longer reach it.
				if(op.isDone())
				{
					op.getStateChangeSignal().remove(this);
				}

				OperationState operationState = op.getState();
				DpsLog.v(DpsLogCategory.PLUGIN_CONTEXT, "Pin Operation state changed to %s", operationState);
				// PAUSED sends an interim result and keeps the callback. FAILED, COMPLETED and
				// CANCELLED send a final result that ends it, and other states send nothing.
				switch(operationState)
				{
				case PAUSED:
					try 
					{
						returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
						PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnJson);
						pluginResult.setKeepCallback(true);
						callbackContext.sendPluginResult(pluginResult);
					} 
					catch (JSONException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
						DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() success callback");
					}
					break;
				case FAILED:
					// A DistributionException as the cause is treated as a network failure; any
					// other failure is a save failure.
					if(op.getThrowable() instanceof DistributionException)
					{
						DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "SaveEntity received FAILED (%s) for entity id: %s", 
								Integer.toString(NETWORK_ERROR), unversionedReference.getEntityId());
						callbackContext.error(NETWORK_ERROR);
					}
					else
					{
						DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "SaveEntity received FAILED (%s) for entity id: %s", 
								Integer.toString(ENTITY_SAVE_FAILURE), unversionedReference.getEntityId());
						callbackContext.error(ENTITY_SAVE_FAILURE);
					}
					break;
				case COMPLETED:
					try 
					{
						// On completion the percent is set to 100 regardless of the last progress
						// value.
						returnJson.put(DOWNLOAD_PERCENT, 100);
						returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
						callbackContext.success(returnJson);
					} 
					catch (JSONException e)
					{
						callbackContext.error(UNKNOWN_ERROR);
						DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() success callback");
					}
					break;
				case CANCELLED:
					callbackContext.error(ENTITY_SAVE_CANCELLED);
					break;
				default:
					break;
				}
			}
		};
		
		// An initial kept result with 0 percent goes out before either handler is attached.
		returnJson.put(DOWNLOAD_PERCENT, 0);
		returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnJson);
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
		
		// The handler is called once by hand right after registering, so a state the operation
		// reached before registration is still reported.
		op.getStateChangeSignal().add(operationStateChangeHandler);
		operationStateChangeHandler.onDispatch(op);

		op.getProgressSignal().add(progressHandler);
		progressHandler.setNeedsProgressUpdate();
		try
		{
			// Waiting keeps this executor thread occupied until the pin ends. Exceptions from the
			// wait are dropped, and the outcome reaches the caller through the state handler.
			op.waitForCompletion();
		}
		catch (Exception e)
		{
		}
	}

	private void archiveEntity(String entityName, String entityType, CallbackContext callbackContext) throws JSONException
	{
		final UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName,
				entityType, callbackContext);
		if (unversionedReference == null)
		{
			callbackContext.error(UNKNOWN_ERROR);
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
			return;
		}

		// Unpins every version of the collection starting from the current one, then blocks until
		// done. Any wait exception is dropped, and the final state decides the answer.
		Operation<?> op = _pinManager.unpinAllCollectionVersions(unversionedReference.getCurrent(),
				false);
		try
		{
			op.waitForCompletion();
		}
		catch (Exception e)
		{
		}

		OperationState operationState = op.getState();
		DpsLog.v(DpsLogCategory.PLUGIN_CONTEXT, "Unpin operation state %s", operationState);
		// Only COMPLETED yields success with the latest entity's JSON; every other state gives the
		// unknown-error code.
		switch (operationState)
		{
			default:
				callbackContext.error(UNKNOWN_ERROR);
				break;
			case COMPLETED:
				try
				{
					JSONObject rawEntityJson = entityToJSON(unversionedReference.getLatest());
					callbackContext.success(rawEntityJson);
				}
				catch (JSONException e)
				{
					callbackContext.error(UNKNOWN_ERROR);
					DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for unsaveEntity() success callback");
				}
				break;
		}
	}
	
	private void getSavedEntities(CallbackContext callbackContext) 
	{
		// Saved collections are those the pin manager reports as unpinnable; a null set produces
		// an empty array.
		Set<FilteredCollection> collectionsCanBeUnpinned = _pinManager.getCollectionsThatCanBeUnpinned();
		JSONArray returnJsonArray = new JSONArray();
		try 
		{
			if(collectionsCanBeUnpinned != null)
			{
				for(FilteredCollection filteredCollection : collectionsCanBeUnpinned)
				{
					JSONObject rawEntityJson = entityToJSON(filteredCollection);		
					returnJsonArray.put(rawEntityJson);
				}
			}		
			callbackContext.success(returnJsonArray);
		} 
		catch (JSONException e)
		{
			callbackContext.error(UNKNOWN_ERROR);
		}
	}

	/**
	 * Decides entitlement per name from cached data, where a cached entitlement gives true or
	 * false. With no cached entitlement, a non-null refresh set receives the name's product ids
	 * and the name is left out of the map, while a null set records it as false. For example, take
	 * names A (entitled), B (not entitled) and C (unknown, ids p1 and p2) with a set supplied: the
	 * map holds A true and B false, and the set gains p1 and p2.
	 */
	private Map<String, Boolean> checkForExistingEntitlements(
			Map<String, List<String>> entityNameToProductIdMap,
			Set<String> productIdsToRefreshEntitlement)
	{
		HashMap<String, Boolean> resultEntityToIsEntitledMap = new HashMap<String, Boolean>();
		for(Map.Entry<String, List<String>> entityNameToProductIdMapEntry : entityNameToProductIdMap.entrySet())
		{
			String entityName = entityNameToProductIdMapEntry.getKey();
			List<String> productIds = entityNameToProductIdMapEntry.getValue();
			
			Entitlement entitlement = _entitlementService.getExistingEntitlement(productIds);
			if (entitlement != null && entitlement.isEntitlement())
			{
				resultEntityToIsEntitledMap.put(entityName, true);
			}
			else if(entitlement != null && !entitlement.isEntitlement())
			{
				resultEntityToIsEntitledMap.put(entityName, false);
			}
			else
			{
				if(productIdsToRefreshEntitlement != null)
				{
					//Find Unique Product Ids
					for(String productId : productIds)
					{
						// The set drops duplicates, so product ids shared by several collections
						// are sent for refresh once.
						productIdsToRefreshEntitlement.add(productId);
					}
				}
				else
				{
					resultEntityToIsEntitledMap.put(entityName, false);
				}
			}
		}
		return resultEntityToIsEntitledMap;
	}

	private FilteredCollection getFilteredCollection(String entityId, String version, String visibilityHash) 
	{
		// The id joins a fixed prefix, the versioned href built from entity id and version, and
		// the visibility hash, using four-colon separators; a call without a hash ends in
		// ::::NO_HASH.
		String filteredCollectionId = "FilteredCollection::::" + _entityFactory.generateVersionedHref(entityId, version) + "::::" + visibilityHash;
		return _databaseUtils.getFilteredCollection(filteredCollectionId);
	}

	/**
	 * Fetches one entity by type and name, blocking on network operations when needed. Each branch
	 * starts from the stored latest version or a new factory entity. With refresh set, it checks
	 * for an update, adopts the latest version and updates the reference. If the result is still
	 * incomplete, it is fetched once more. An entity that stays a shell, or a banner that stays
	 * non-functional, yields null, as do interrupted or failed operations and unsupported types.
	 */
	private ContentElement<?> getEntity(EntityType entityType, String entityName, boolean refresh) 
	{
		try 
		{
			// The id is derived from type and name and is used only for the unversioned
			// references.
			String entityId = _entityFactory.generateEntityId(entityType, entityName);			
			if(entityType == EntityType.ARTICLE)
			{
				Article article = _databaseUtils.getLatestArticleByName(entityName, false);
				ContentElement<?> contentElement = article; 
				if(article == null)
				{
					article = _entityFactory.getOrCreateArticle(entityName);
					contentElement = article;
				}				

				if(refresh)
				{
					UnversionedReference<Article> unversionedRef = _entityFactory.getOrCreateUnversionedReference(entityId, article);
					unversionedRef.checkForUpdate().waitForCompletion();
					article = unversionedRef.getLatest(); //the version returned from checkForUpdate
					contentElement = article;
					unversionedRef.update(false);
				}
				
				if(article.isShell())
				{
					article.refresh().waitForCompletion();
				}
				
				// contentElement always holds the same object as article, so this returns the
				// article unless it is still a shell.
				return article.isShell() ? null : contentElement;
			}
			else if(entityType == EntityType.VIEW)
			{
				UnversionedReference<FilteredCollection> unversionedReference = getUnversionedReferenceForCollection(entityName, entityId);
				if(unversionedReference == null)
				{
					DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
				}
				else
				{
					// Collections are updated through the reference when refresh is asked or when
					// the latest version is still a shell, instead of refreshing the shell itself
					// as the other branches do.
					if(refresh || unversionedReference.getLatest().isShell())
					{				
						unversionedReference.checkForUpdate().waitForCompletion();
						unversionedReference.update(false);
					}

					return unversionedReference.getLatest().isShell() ? null : unversionedReference.getLatest();
				}
			}
			else if(entityType == EntityType.BANNER)
			{
				Banner banner = _databaseUtils.getLatestBannerByName(entityName);
				
				if(banner == null)
				{
					banner = _entityFactory.getOrCreateBanner(entityName);
				}

				if(refresh)
				{
					UnversionedReference<Banner> unversionedRef = _entityFactory.getOrCreateUnversionedReference(entityId, banner);
					unversionedRef.checkForUpdate().waitForCompletion();
					banner = unversionedRef.getLatest(); //the version returned from checkForUpdate
					unversionedRef.update(false);
				}
				
				// Banners are judged by isFunctional rather than isShell.
				if(!banner.isFunctional())
				{
					banner.refresh().waitForCompletion();
				}
				
				return banner.isFunctional() ? banner : null;
			}
			else if(entityType == EntityType.DYNAMIC_BANNER)
			{
				DynamicBanner dynamicBanner = _databaseUtils.getLatestDynamicBannerByName(entityName);
				
				if(dynamicBanner == null)
				{
					dynamicBanner = _entityFactory.getOrCreateDynamicBanner(entityName);
				}

				if(refresh)
				{
					UnversionedReference<DynamicBanner> unversionedRef = _entityFactory.getOrCreateUnversionedReference(entityId, dynamicBanner);
					unversionedRef.checkForUpdate().waitForCompletion();
					dynamicBanner = unversionedRef.getLatest(); //the version returned from checkForUpdate
					unversionedRef.update(false);
				}
				
				if(dynamicBanner.isShell())
				{
					dynamicBanner.refresh().waitForCompletion();
				}
				
				return dynamicBanner.isShell() ? null : dynamicBanner;
			}
			else
			{
				DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Failed to get Entity: %s of Entity type: %s", entityName, entityType);
			}
		} 
		catch (InterruptedException e)
		{
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
		} 
		catch (OperationException e)
		{
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
		} 
		return null;
	}

	/**
	 * A filtered collection hull is created and handed to the factory only when the name has no
	 * stored collection.
	 */
	private UnversionedReference<FilteredCollection> getUnversionedReferenceForCollection(String entityName, String entityId)
	{
		UnversionedReference<FilteredCollection> unversionedReference = null;
		Collection collection = _databaseUtils.getLatestCollectionByName(entityName);
		if (collection == null)
		{
			FilteredCollection filteredCollectionHull = _entityFactory.getOrCreateFilteredCollection(entityName);
			unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, filteredCollectionHull);
		}
		else
		{
			// the collection is already stored; no entity is passed to the factory
			unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, null);
		}
		return unversionedReference;
	}

	/**
	 * Looks up an id in the article, collection and dynamic banner tables in that order, taking
	 * the most recently published row of each, and the first table with a match wins. A collection
	 * is returned through the name-based VIEW lookup, so the result is its filtered collection,
	 * fetched if needed. Any other id, or a SQL error, yields null.
	 */
	private ContentElement<?> getEntity(String entityId) 
	{
		try 
		{
			Article article = Article.getDao().queryBuilder()
					.orderBy("published", false)
					.where().eq("entityId", entityId)
					.queryForFirst();
			if(article != null)
			{
				return article;
			}
			
			Collection collection = Collection.getDao().queryBuilder()
					.orderBy("published", false)
					.where().eq("entityId", entityId)
					.queryForFirst();
			if(collection != null)
			{
				return getEntity(EntityType.VIEW, collection.getName(), false);
			}
			
			DynamicBanner dynamicBanner = DynamicBanner.getDao().queryBuilder()
					.orderBy("published", false)
					.where().eq("entityId", entityId)
					.queryForFirst();
			if(dynamicBanner != null)
			{
				return dynamicBanner;
			}
		} 
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e, "Failed to get Entity: %s", entityId);
		}
		return null;
	}
	
	/**
	 * Grabs image and waits for download via Glide
	 */
	private File getImage(DynamicSizedImageHref dynamicHref, ContentElement<?> entity, int desiredWidth, int desiredHeight)
	{
		// Returns the downloaded file, or null when there is no href or the download fails. Two
		// delivery URLs are built against the entity's own href: one for the requested size scaled
		// by the device's image size percent, and the default one. Both go to DpsGlideUrl.
		// target.get() blocks until Glide finishes, so this must not run on the main thread; each
		// caller here invokes it from the executor.
		try
		{
			if(dynamicHref == null) {
				return null;
			}
			String downSampledImageUrl = _settingsService.createDeliveryUrl(entity.getSelfHref(), dynamicHref.getHrefForSize(desiredWidth, desiredHeight, _deviceUtils.getImageSizePercent()));
			String imageUrl = _settingsService.createDeliveryUrl(entity.getSelfHref(), dynamicHref.getDefaultHref());
			FutureTarget<File> target = Glide.with(MainApplication.getAppContext())
                .load(new DpsGlideUrl(entity, null, downSampledImageUrl, imageUrl))
                .downloadOnly(desiredWidth, desiredHeight);
			return target.get();			
		}
		catch (ExecutionException | InterruptedException | IOException e)
		{
			return null;
		}
	}
	
	/**
	 * Every non-null entity gets its id. Type and metadata are added for the four known kinds,
	 * checked in this order, and an entity of none of them comes back with the id alone. Articles
	 * and dynamic banners also get a file URI for their root folder.
	 */
	private JSONObject entityToJSON(ContentElement<?> entity) throws JSONException 
	{
		if(entity == null) 
		{ 
			return null;
		}
		JSONObject json = new JSONObject();
		{
			json.put("id", entity.getEntityId());			
		}
			
		if (entity instanceof Article) 
		{
			json.put("type", "article");
			json.put("metadata", getArticleMetadata((Article) entity));
			json.put("rootPath", Uri.fromFile(((Article) entity).getRoot()).toString());			
		} 
		else if (entity instanceof Collection) 
		{
			json.put("type", "collection");
			json.put("metadata", getCollectionMetadata((Collection) entity));
		} 
		else if (entity instanceof Banner)
		{
			json.put("type", "banner");
			json.put("metadata", getBannerMetadata((Banner) entity));
		}
		else if (entity instanceof DynamicBanner)
		{
			json.put("type", "dynamicBanner");
			json.put("metadata", getDynamicBannerMetadata((DynamicBanner) entity));
			json.put("rootPath", Uri.fromFile(((DynamicBanner) entity).getRoot()).toString());
		}
		return json;
	}
	
	/**
	 * Only the leading chunk is serialized. hasNextPage is true when that chunk names a next page,
	 * and entities holds its elements, each turned into entity JSON by parse.
	 */
	private JSONObject collectionChunksToJSON(IChunkList chunkList) throws JSONException 
	{
		if(chunkList == null)
		{
			return null;
		}
		
		JSONObject returnJSON = new JSONObject();
		
		// Whether more pages exist is decided by the leading chunk's next page
		returnJSON.put("hasNextPage", chunkList.getLeadingChunk().getNextPage() != null);
		LinkedList<CollectionElement> elements = chunkList.getLeadingChunk().getElements();
		returnJSON.put("entities", parse(elements));
		return returnJSON;
	}
	
	private JSONObject getCollectionMetadata(Collection collection) throws JSONException
	{
		if(collection == null)
		{
			return null;
		}
		
		JSONObject json = new JSONObject();
		addContentElementMetadata(json, collection);
		
		json.put("isIssue", collection.isIssue());
		// allowDownload mirrors isPinnable, the same test getEntityStatus uses for isSavable.
		json.put("allowDownload", collection.isPinnable());
		json.put("openTo", parse(collection.getOpenTo()));
		json.put("readingPosition", parse(collection.getReadingPosition()));
		json.put("lateralNavigation", collection.isHorizontalNavigationEnabled());
		json.put("productIds", parse(collection.getProductIds()));
		
		if(collection instanceof FilteredCollection) {
			// A filtered collection without filter data reports an empty visibility hash.
			json.put("visibilityHash", ((FilteredCollection) collection).getFilteredCollectionData() == null ? "" : ((FilteredCollection) collection).getFilteredCollectionData().getVisibilityHash());
		}
				
		return json;
	}
	
	private JSONObject getArticleMetadata(Article article) throws JSONException 
	{
		if(article == null) 
		{
			return null;
		}
		
		JSONObject json = new JSONObject();
		// Dynamic content metadata builds on the common content fields, so articles and dynamic
		// banners carry both sets.
		addDynamicContentMetadata(json, article);
		
		json.put("articleText", parse(article.getArticleText()));
		json.put("hideFromBrowsePage", article.hideFromBrowsePage());
		
		return json;
	}
	
	private JSONObject getBannerMetadata(Banner banner) throws JSONException 
	{
		if(banner == null)
		{
			return null;
		}
		
		JSONObject json = new JSONObject();
		addContentElementMetadata(json, banner);
		
		json.put("tapAction", parse(banner.getTapAction()));
		
		return json;
	}
	
	private JSONObject getDynamicBannerMetadata(DynamicBanner dynamicBanner) throws JSONException
	{
		if(dynamicBanner == null)
		{
			return null;
		}
		
		JSONObject json = new JSONObject();
		addDynamicContentMetadata(json, dynamicBanner);
		
		return json;
	}
	
	private void addDynamicContentMetadata(JSONObject json, DynamicContent dynamicContent) throws JSONException
	{
		addContentElementMetadata(json, dynamicContent);
		json.put("author", parse(dynamicContent.getAuthor()));
		json.put("authorUrl", parse(dynamicContent.getAuthorUrl()));		
		json.put("accessState", parse(dynamicContent.getAccessState()));		
		json.put("isAd", dynamicContent.isAd());
		json.put("adType", parse(dynamicContent.getAdType()));
		json.put("adCategory", parse(dynamicContent.getAdCategory()));
		json.put("advertiser", parse(dynamicContent.getAdvertiser()));
	}
	
	/**
	 * Fields every content element shares; values pass through parse, so nulls become JSON null
	 * and enums become strings.
	 */
	private void addContentElementMetadata(JSONObject json, ContentElement<?> entity) throws JSONException
	{
		json.put("department", parse(entity.getDepartment()));
		json.put("importance", parse(entity.getImportance()));
		json.put("keywords", parse(entity.getKeywords()));
		json.put("title", parse(entity.getTitle()));
		json.put("shortTitle", parse(entity.getShortTitle()));
		json.put("shortAbstract", parse(entity.getShortAbstract()));
		json.put("availabilityDate", dateToJson(entity.getAvailabilityDate()));
		json.put("socialShareUrl", parse(entity.getSocialSharingUrl()));
		json.put("category", parse(entity.getCategory()));
		json.put("abstract", parse(entity.getAbstract()));
		json.put("published", dateToJson(entity.getPublished()));
		json.put("modified", dateToJson(entity.getModified()));		
		json.put("created", dateToJson(entity.getCreated()));
		json.put("version", parse(entity.getVersion()));
		
		json.put("entityName", parse(entity.getName()));
		json.put("url", parse(entity.getUrl()));
	}
	
	/**
	 * Dates go through parse, which returns a non-null Date unchanged and turns null into JSON
	 * null.
	 */
	private Object dateToJson(Date date) throws JSONException 
	{
		return parse(date);
	}
	
	/**
	 * Produces one object with entityName and isEntitled per map entry, in the map's iteration
	 * order, which a HashMap leaves unspecified.
	 */
	private JSONArray entitlementInfoMapToJson(Map<String, Boolean> entityToIsEntitledMap) throws JSONException
	{
		JSONArray entitlementInfoArray = new JSONArray();
		for(Map.Entry<String, Boolean> entityToIsEntitledMapEntry : entityToIsEntitledMap.entrySet())
		{
			JSONObject entitlementInfo = new JSONObject();
			entitlementInfo.put("entityName", entityToIsEntitledMapEntry.getKey());
			entitlementInfo.put("isEntitled", entityToIsEntitledMapEntry.getValue().booleanValue());
			
			entitlementInfoArray.put(entitlementInfo);
		}
		return entitlementInfoArray;
	}
	
	/**
	 * Converts model values for JSON. Null becomes JSONObject.NULL so the key is kept, and enums
	 * become their toString text. Lists become arrays converted element by element, collection
	 * elements become their content's entity JSON, and anything else is returned as is.
	 */
	private Object parse(Object jsonObject) throws JSONException 
	{
		if(jsonObject == null) 
		{
			return JSONObject.NULL;
		} 
		else if(jsonObject instanceof Enum<?>) 
		{
			return jsonObject.toString();
		} 
		else if(jsonObject instanceof List<?>) 
		{
			JSONArray array = new JSONArray();
			for(Object object : (List<?>) jsonObject)
			{
				array.put(parse(object));
			}
			return array;
		} 
		else if(jsonObject instanceof CollectionElement) 
		{
			return entityToJSON(((CollectionElement) jsonObject).getContentElement());
		}
		
		return jsonObject;
	}
}
