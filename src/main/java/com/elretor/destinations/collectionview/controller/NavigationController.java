/*
 * Turns navto and goto URIs and back presses into scroll changes within the current collection,
 * new collection fragments, or new activities. The constructor injects its dependencies from the
 * application graph, and postConstruct must then set the CollectionContext exactly once before the
 * URI handlers are used; verifyInitialized enforces this for them. Forward moves through doNavTo
 * and doNavToCollection push the focused element and its scroll position onto the
 * BackStackManager, and handleBackNavigation pops those entries to restore them. Work that may
 * wait on a collection refresh runs on the BackgroundExecutor, while activity and fragment
 * launches are posted to the UI thread through ThreadUtils.
 */
package com.elretor.destinations.collectionview.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.common.base.Strings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.analytics.BannerEvents;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.library.settings.SettingsActivity;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ArticleScrollPosition;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.CollectionScrollPosition;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.FilteredPagedChunk;
import com.elretor.destinations.model.PagedChunk;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.ScrollPosition;
import com.elretor.destinations.model.Tile;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.refresh.EntityRefreshOperation;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.UriUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Does navigation (traversing up and down a collection, going to different entities (articles and
 * collections)) once a context has been set.
 */
public class NavigationController
{
	/**
	 * Used by setArticlePosition and handleFragment to map "first" and "last" to tile 0 or to the
	 * last tile of an article.
	 */
	public static enum ArticleBoundary
	{
		FIRST, LAST
	}

	/**
	 * These three fields are filled by the application graph inside the constructor and are
	 * package-private so the injection adapter can assign them.
	 */
	@Inject
	BackgroundExecutor _executor;
	@Inject
	ThreadUtils _threadUtils;
	@Inject
	BannerEvents _bannerEvents;

	/**
	 * Shared navigation history: doNavTo and doNavToCollection push to it, handleBackNavigation
	 * pops from it, and goToHome clears it.
	 */
	private final BackStackManager _backStackManager;
	/**
	 * Null until postConstruct runs; most methods dereference it without a check.
	 */
	private CollectionContext _context;

	public NavigationController(BackStackManager backStackManager)
	{
		MainApplication application = MainApplication.getApplication();
		// Injection happens before the back stack is stored, so all injected fields are ready once
		// the constructor returns.
		application.getApplicationGraph().inject(this);

		_backStackManager = backStackManager;
	}

	/**
	 * Post-constructor initialization
	 */
	public void postConstruct(CollectionContext context)
	{
		// Rejects a null context and any second call, so the context cannot be swapped once set.
		if (context == null || _context != null)
		{
			throw new IllegalStateException();
		}

		_context = context;
	}

	/**
	 * Used when a NavTo view component is clicked on, or deeplinking (dynamic links) within an
	 * applicaton
	 * Relative Element Navigation
	 * Scroll to relative element (e.g. next element, first element)
	 * navto://relative/First 			-- goes to first element in appearance order.
	 * navto://relative/Next 			-- goes to the element next to the current one in appearance order.
	 * navto://relative/Previous 		-- goes to the element previous to the current one in appearance order.
	 * navto://relative/Current 		-- applies the fragment to the current element.
	 * navto://relative/Parent 		-- navigates to the parent.
	 *  Absolute Navigation
	 * Scroll to second-level element that has an Href matching uri.
	 * navto://collection/:CoverHref
	 * navto://article/:ContentHref
	 * navto://article/:ContentHref#:fragment
	 * navto://collection/:CoverHref/article/:ContentHref
	 * navto://collection/:CoverHref/article/:ContentHref#fragment
	 * navto://collection/:CoverHref/collection/:CoverHref2
	 */
	public void handleNavToUri(Uri uri, View sourceSharedElement)
	{
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToUri: %s", uri);

		verifyInitialized();

		// A wrong scheme is only logged; no exception is thrown and nothing navigates.
		if (!"navto".equalsIgnoreCase(uri.getScheme()))
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a navto: %s", uri);
		}
		else
		{
			String authority = uri.getAuthority();
			List<String> pathSegments = uri.getPathSegments();
			Collection.OpenTo openTo = null;

			// The openTo query parameter only affects collection targets; article targets ignore
			// it.
			String queryParamOpenTo = uri.getQueryParameter("openTo");
			if(queryParamOpenTo != null) {
				openTo = Collection.OpenTo.parse(queryParamOpenTo);
			}

			String fragment = "0";
			if (uri.getEncodedFragment() != null)
				fragment = uri.getEncodedFragment();

			LoadAt.Target toTarget = null;
			LoadAt.CollectionTarget navFromTarget = null;

			if (authority == null)
			{
				DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,
						"Invalid NavTo: null authority.");
				return;
			}
			// Any authority other than these four is an absolute target; FolioNavigation,
			// ApplicationViewState and DeviceBrowser match neither this branch nor the relative
			// one, so they produce no navigation in this method.
			if (!"FolioNavigation".equalsIgnoreCase(authority)
					&& !"relative".equalsIgnoreCase(authority)
					&& !"ApplicationViewState".equalsIgnoreCase(authority)
					&& !"DeviceBrowser".equalsIgnoreCase(authority))
			{
				// Scheme navto
				if (pathSegments != null
						&& pathSegments.isEmpty() == false)
				{

					if (pathSegments.size() == 1)
					{

						if (authority.equalsIgnoreCase("collection"))
						{
							navFromTarget = new LoadAt.CollectionTarget(
									pathSegments.get(0), openTo);
						}
						else if (authority.equalsIgnoreCase("article"))
						{
							toTarget = new LoadAt.ArticleTarget(
									pathSegments.get(0), fragment);
						}
						else
						{
							DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER,
									"Invalid navto uri: %s", uri);
							return;
						}
					}
					else if (pathSegments.size() == 3)
					{
						navFromTarget = new LoadAt.CollectionTarget(
								pathSegments.get(0), null);

						if (pathSegments.get(1).equalsIgnoreCase("collection"))
						{
							toTarget = new LoadAt.CollectionTarget(
									pathSegments.get(2), openTo);
						}
						else if (pathSegments.get(1).equalsIgnoreCase("article"))
						{
							toTarget = new LoadAt.ArticleTarget(
									pathSegments.get(2), fragment);
						}
						else
						{
							DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER,
									"Invalid navto uri: %s", uri);
							return;
						}
					}
					else
					{
						DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER,
								"Invalid navto uri: %s", uri);
						return;
					}
				}
				else
				{
					toTarget = new LoadAt.ArticleTarget(authority,
							fragment);
				}
				// navFromTarget is set only by the collection forms above; for plain article URIs
				// it is null and instanceof is false.
				if (navFromTarget instanceof LoadAt.CollectionTarget)
				{
					Collection currentCollection = _context
							.getCollection();
					// The current-collection test ignores case, whereas getCollectionElement
					// matches names exactly.
					if (navFromTarget.name
							.equalsIgnoreCase(currentCollection
									.getName()))
					{
						// Navigate within current Collection
						if (toTarget == null)
						{
							// A link to the current collection with no child target behaves like a
							// back navigation.
							goToLastSavedPosition(); // Go to last persisted
							// position.
						}
						else
						{
							CollectionScrollPosition collectionScrollPos = _context
									.getScrollPositionManager()
									.getScrollPosition();
							int index = collectionScrollPos
									.getFocusIndex();
							String linkHref = toTarget.name;
							int viewablePosition = collectionScrollPos
									.getViewablePosition(linkHref);

							// Navigation happens only when the target's viewable position differs
							// from the focused index; when the target is already focused nothing
							// happens and its fragment is not applied.
							if (viewablePosition != index)
							{
								CollectionElement toElement = getCollectionElement(toTarget);
								if (toElement != null)
									handleNavTo(toElement, fragment,
											false);
							}
						}
					}
					else
					{
						// if navto a collection is in current Collection view and no
						// child target specified, so directTransition
						CollectionElement toElement = getCollectionElement(navFromTarget);
						// The other collection is a viewable element here and no child is named,
						// so it can be opened in place instead of through a new fragment.
						if (toElement != null && toTarget == null)
						{
							Collection toCollection = (Collection) toElement
									.getContentElement();
							// BROWSE elements, with openTo null/BROWSE_PAGE open to peer browse
							// view if not null and openTo else content View
							if (((openTo == null && toCollection.getOpenTo() == Collection.OpenTo.BROWSE_PAGE) || (openTo != null && openTo == Collection.OpenTo.BROWSE_PAGE))) {
								handleNavToSiblingBrowseView(toElement);
							} else {
								handleNavToCollectionContentView(toElement, sourceSharedElement);
							}
						}
						// else not the cur collection nav to a peer context via new fragment
						else
						{
							// Either the collection is not among the viewable elements or a child
							// target is named, so both targets are handed to a new fragment that
							// resolves them from the current collection element.
							CollectionElement fromCollectionElement = _context.getCollectionElement();
							handleNavToViaNewCollectionFragment(fromCollectionElement, navFromTarget, toTarget, sourceSharedElement);
						}
					}
				}
				else
				{
					// An article-only URI is searched among the current collection's viewable
					// elements; if it is absent a new fragment is launched with a null
					// navFromTarget.
					CollectionElement toElement = getCollectionElement(toTarget);
					if (toElement != null)
					{
						handleNavTo(toElement, fragment, false);
					}
					else
					{
						// Launch collection context view, since the target isn't among the
						// viewable elements of this collection
						CollectionElement fromCollectionElement = _context.getCollectionElement();
						handleNavToViaNewCollectionFragment(fromCollectionElement, navFromTarget, toTarget, sourceSharedElement);
					}
				}
			}
			else if ("relative".equalsIgnoreCase(authority))
			{
				DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO ",
						uri);

				int targetIndex;
				// Relative targets are computed from the focused viewable index, e.g. focus 4
				// gives 5 for Next and 3 for Previous. No bound check happens here; handleNavTo
				// rejects a null element or a position outside the viewable list.
				int index = _context.getScrollPositionManager()
						.getScrollPosition().getFocusIndex();
				targetIndex = index;

				if (pathSegments.size() != 1)
				{
					DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,
							"[%s] NAVTO pathSegments not equals 1",
							uri,
							pathSegments.size());
				}
				else
				{
					String segment = pathSegments.get(0);
					DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
							"[%s] NAVTO qualifier [%s]",
							uri,
							segment);

					if (segment.equalsIgnoreCase("parent"))
					{
						// Parent navigation drives the activity, so it is posted to the UI thread
						// instead of running inline.
						LaunchNavToParentRunnable runnable = new LaunchNavToParentRunnable(_context);
						_threadUtils.postOnUiThread(runnable, 0, true);
					}
					else if (segment.equalsIgnoreCase("first"))
					{
						targetIndex = 0;
						DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
								"[%s] NAVTO PATH_TO_FIRST [%s]",
								uri,
								segment);
						handleNavTo(targetIndex, fragment, false);
					}
					else if (segment.equalsIgnoreCase("next"))
					{
						targetIndex = index + 1;
						DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
								"[%s] NAVTO PATH_TO_NEXT [%s]",
								uri,
								segment);
						handleNavTo(targetIndex, fragment, false);
					}
					else if (segment.equalsIgnoreCase("previous"))
					{
						targetIndex = index - 1;
						DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
								"[%s] NAVTO PATH_TO_PREVIOUS [%s]",
								uri,
								segment);
						handleNavTo(targetIndex, fragment, false);
					}
					else if (segment.equalsIgnoreCase("current"))
					{
						DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
								"[%s] NAVTO PATH_TO_CURRENT [%s]",
								uri,
								segment);
						handleNavTo(targetIndex, fragment, true);
					}
					else
					{
						DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,
								"[%s] NAVTO unrecognized qualifier",
								uri,
								segment);
					}
				}
			}
		}
	}

	public void handleNavToUri(Uri uri)
	{
		// Same as the two-argument form with no shared element for the transition.
		handleNavToUri(uri, null);
	}

	/**
	 * Scheme: GOTO
	 * GoTo scheme is also used in navigating within an application and to scroll to the last view the user was on.
	 * goto://DeviceBrowser?url=:url
	 * goto://ApplicationViewState/library
	 * goto://ApplicationViewState/settings
	 * goto://ApplicationViewState/share
	 * goto://ApplicationViewState/search
	 * goto://FolioNavigation/lastview
	 */
	public void handleGoToUri(Uri uri)
	{
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleGoToUri: %s", uri);

		verifyInitialized();

		if (!"goto".equalsIgnoreCase(uri.getScheme()))
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a goto: %s", uri);
		}
		else
		{
			String authority = uri.getAuthority();
			String path = uri.getPath();

			// Unlike navto, authority and path must match exactly, including case; an unrecognised
			// ApplicationViewState path does nothing.
			if ("ApplicationViewState".compareTo(authority) == 0)
			{
				if ("/library".compareTo(path) == 0)
				{
					goToHome();
				}
				else if ("/search".compareTo(path) == 0)
				{
					_context.getHudViewController().openSearchView();
				}
				else if ("/settings".compareTo(path) == 0)
				{
					openSettingsActivity();
				}
				else if ("/share".compareTo(path) == 0)
				{
					sendShareIntent();
				}
			}
			else if ("FolioNavigation".compareTo(authority) == 0
					&& "/lastview".compareTo(path) == 0)
			{
				goToLastSavedPosition();
			}
			else if ("DeviceBrowser".compareTo(authority) == 0)
			{
				String query = uri.getQuery();
				if (query != null)
				{
					int urlPart = query.indexOf("url=");
					if (urlPart == 0)
					{
						String url = query.substring("url="
								.length());
						if (!Strings.isNullOrEmpty(url))
						{
							// No dynamic context is given, so no banner click is tracked for
							// device-browser links.
							handleUri(null, Uri.parse(url), false);
						}
					}
				}
			}
		}
	}

	/**
	 * Open a link to a url contained within some dynamic context
	 * as provided by a TileContext in the case of Tile Synthesis
	 *
	 * @param target example uris:
	 * <ul>
	 *     <li>{@code folio://<link ref>}</li>
	 *     <li>{@code http[s]://<internet address>}</li>
	 * </ul>
	 */
	public void handleUri(DynamicContentContext dynamicContext, Uri target, boolean forceOpenIntent)
	{
		// Without a dynamic context the URI is opened with no content or shared resources; with
		// one, a click is tracked against its collection element, passed as both arguments, before
		// the URI is handled.
		if(dynamicContext == null) {
			UriUtils.handleUri(null, null, target, forceOpenIntent);
		} else {
			_bannerEvents.trackClick(dynamicContext.getCollectionElement(),
					dynamicContext.getCollectionElement());
			UriUtils.handleUri(dynamicContext.getDynamicContent(),
					dynamicContext.getSharedResources(), target, forceOpenIntent);
		}
	}

	/**
	 * Sets article position to a page index or to a percentage
	 *
	 * @param articleElement article element to be changed
	 * @param position  can be either a fixed tile index, a percentage/100 (e.g. half article length = 0.5)
	 * @param isPercentage
	 */
	private void setArticlePosition(CollectionElement articleElement, double position, boolean isPercentage)
	{
		// Negative positions are rejected with a warning, except -1, which passes through
		// unchanged.
		if((position < 0 && position != -1))
		{
			Article article = (Article) articleElement.getContentElement();
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,
					"setArticlePosition %s, invalid tilePos %f",
					article.getContentHref(),
					position);

			return;
		}

		ArticleScrollPosition newPos = new ArticleScrollPosition(position, isPercentage);
		// A scroll signal is forced only when the new position differs from the stored one; the
		// descriptor names this controller as the caller.
		boolean forceSignalDispatch = !newPos.equals(articleElement.getScrollPosition());

		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
				"setArticlePosition: position=%s, forceSignalDispatch=%b",
				newPos,
				forceSignalDispatch);

		articleElement.setScrollPosition(newPos,
				new ScrollDescriptor(this, false),
				forceSignalDispatch);
	}

	/**
	 * Set article position to the first or last page
	 *
	 * @param articleElement
	 *            article to be manipulated
	 * @param boundary
	 *            ArticleBoundary.FIRST or ArticleBoundary.LAST
	 */
	public void setArticlePosition(CollectionElement articleElement, ArticleBoundary boundary)
	{
		if(articleElement == null)
		{
			throw new IllegalArgumentException("Null articleElement");
		}

		// Only update position if the article is not already exactly at
		// the requested boundary tile
		Article article = (Article) articleElement.getContentElement();
		List<Tile> tiles = article.getTiles();
		// For an article of 10 tiles LAST gives tile 9; an empty tile list gives -1, which the
		// private overload lets through.
		double newTilePosition = (boundary == ArticleBoundary.FIRST)
				? 0
				: tiles.size() - 1;
		ArticleScrollPosition scrollPosition = (ArticleScrollPosition) articleElement.getScrollPosition();

		// The update is skipped only when the article already sits on that exact tile with no
		// fractional offset, e.g. focus 9, offset 0 and LAST of 10 tiles.
		if (scrollPosition == null
				|| newTilePosition != scrollPosition.getFocusIndex()
				|| scrollPosition.getFractionOffset() > 0d)
		{
			setArticlePosition(articleElement, newTilePosition, false);
		}
	}

	/**
	 * Handles back navigation. This is used to implement press back
	 * functionality. It is used for other cases, where we want to update the
	 * view by popping out from the stack
	 */
	public boolean handleBackNavigation()
	{
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleBackNavigation");

		boolean status = false;
		BackStackManager.BackStackEntry entry = _backStackManager.popFromBackStack();
		// newIndex starts at 0, so when the focused index is also 0 neither branch below runs and
		// false is returned.
		int newIndex = 0;

		// current element
		CollectionScrollPosition scrollPosition = _context
				.getScrollPositionManager().getScrollPosition();
		int currentIndex = scrollPosition.getFocusIndex();

		// An empty back stack inside a collection whose name contains "topLevel" sends the user
		// home. The casts require the scroll position's chunk to be a FilteredPagedChunk wrapping
		// a PagedChunk.
		if (newIndex != currentIndex && entry == null
				&& ((PagedChunk) ((FilteredPagedChunk) scrollPosition
						.getChunk())._unfilteredChunk)._collection
						.getName().contains("topLevel")) {
			// Nothing left in the back stack of a top-level collection: go home
			handleGoToUri(Uri
					.parse("goto://ApplicationViewState/library"));
			status = true;
		} else if (newIndex != currentIndex) {

			// Pop from back stack until we find the next different element
			while (entry != null) {
				// Entries that resolve to the focused index are discarded, e.g. with focus 3 and
				// entries resolving to 3 then 1, the first is dropped and the second gives
				// newIndex 1. An unnamed element falls back to its raw index.
				String entryName = entry.getElement().getContentElement()
						.getName();
				if (entryName == null) {
					// Element has no name, just use its index
					newIndex = entry.getElement().getIndex();
				} else {
					// Look up the current viewable index by name
					newIndex = scrollPosition.getViewablePosition(entryName);
				}

				// Found different index, we can now exit the loop
				if (newIndex != currentIndex) {
					break;
				}

				entry = _backStackManager.popFromBackStack();
			}

			// A null entry means the stack ran out without a different index, so status stays
			// false and goToLastSavedPosition falls back to the activity's back press.
			if (entry != null) {
				CollectionElement newElement = scrollPosition
						.getElementAtViewableIndex(newIndex);
				ScrollPosition articlePosition = entry.getArticlePosition();
				// The saved article position is restored on the target element before collection
				// focus moves to it; both descriptors name the back stack manager, not this
				// controller, as the caller.
				newElement.setScrollPosition(articlePosition,
						new ScrollDescriptor(_backStackManager, false), true);

				if (entry.getElement() != null) {
					_context.getScrollPositionManager().setScrollPosition(
							entry.getElement(),
							new ScrollDescriptor(_backStackManager, false),
							true);
				}

				status = true;
			}
		}

		return status;
	}

	/**
	 * Clears the back stack
	 */
	public void clearBackStack()
	{
		_backStackManager.clear();
	}

	/**
	 * Verifies if the class was initialized
	 *
	 * @throws IllegalStateException
	 *             when not initialized
	 */
	private void verifyInitialized()
	{
		// Only the two URI handlers call this check; other public methods use _context without it.
		if (_context == null)
		{
			throw new IllegalStateException("Attempted to use NavigationController before setting the context!");
		}
	}

	/**
	 * Direct transition to the given element in the viewport at a given location (also persists the
	 * current location in the back stack)
	 */
	public void navTo(CollectionElement collectionElement, boolean animate)
	{
		// Pushes the current position to the back stack, applies no fragment and does not allow
		// relative steps.
		doNavTo(collectionElement, null, false, animate);
	}

	private void handleNavToSiblingBrowseView(CollectionElement collectionElement)
	{
		final Collection toCollection = (Collection) collectionElement.getContentElement();
		CollectionScrollPosition collectionScrollPos = _context.getScrollPositionManager()
																														.getScrollPosition();
		String linkHref = toCollection.getName();

		int viewablePosition;
		// An unnamed collection falls back to its raw element index instead of a name lookup.
		if (linkHref == null) {
			viewablePosition = collectionElement.getIndex();
		} else {
			viewablePosition = collectionScrollPos.getViewablePosition(linkHref);
		}

		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
						 "handleNavToSiblingBrowseView: elementName=\"%s\", viewableIndex=%d, navToCollection=\"%s\"",
						 linkHref, viewablePosition, toCollection.getName());

		// Only a position inside the viewable list is navigated, and no fragment is applied in
		// this path.
		if ( viewablePosition < collectionScrollPos.getViewableElements().size() &&
				 viewablePosition >= 0)
		{
			final boolean animate = false;
			doNavToCollection(collectionElement, animate);
		}
		else
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,
							 "Invalid navto request - index of element: %d, openTo: %d",
							 viewablePosition);
		}
	}

	private void handleNavToCollectionContentView(CollectionElement collectionElement, View sourceSharedElement) {
		// The runnable may block while a collection refresh completes, so it runs on the executor
		// and not on the UI thread.
		_executor.execute(new NavToCollectionContentViewRunnable(collectionElement, sourceSharedElement));
	}

	/**
	 * Finds the first viewable child of the target collection, refreshing the collection when its
	 * leading chunk is missing or empty, stores that child as the collection's scroll position,
	 * then posts a fragment launch for the collection to the UI thread.
	 */
	private class NavToCollectionContentViewRunnable implements Runnable {
		private final CollectionElement _collectionElement;
		private final View _sourceSharedElement;

		public NavToCollectionContentViewRunnable(CollectionElement collectionElement, View sourceSharedElement) {
			_collectionElement = collectionElement;
			_sourceSharedElement = sourceSharedElement;
		}

		@Override
		public void run() {
			Collection navToCollection = (Collection) _collectionElement.getContentElement();
			ISignalingPagedChunk chunk = navToCollection.getLeadingChunk();
			DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentRunnable.run() %s",
							 navToCollection.getName());

			if (chunk == null || chunk.isEmpty()) {
				// waitForCompletion blocks this executor thread; any exception is swallowed, which
				// leaves the re-check below to log and abort.
				try {
					final Collection collection = (Collection) _collectionElement.getContentElement();
					final EntityRefreshOperation op = collection.refresh();
					// Wait for the refresh to complete
					op.waitForCompletion();
					// The content element and chunk are read again so the check below sees the
					// refreshed data.
					navToCollection = (Collection) _collectionElement.getContentElement();
					chunk = navToCollection.getLeadingChunk();
				} catch (Exception e) {}
			}

			if (chunk == null || chunk.isEmpty()) {
				DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentViewRunnable failed: %s",
								 navToCollection.getName());
				return;
			}

			final CollectionElement collectionElementOpenTo = chunk.getViewableElement(0);
			// The position is stored by the child's name and persisted before the launch, so the
			// new fragment opens on that first viewable child.
			_collectionElement.setScrollPosition(new CollectionScrollPosition(collectionElementOpenTo
								 .getContentElement().getName()),
							 new ScrollDescriptor(
							 this,
							 false),
							 false);

			_collectionElement.backgroundPersist();

			// The new fragment locates the collection directly by this element's id.
			final LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT,
							 _collectionElement.getId(),
							 _context);

			LaunchNewCollectionFragmentRunnable runnable =
							new LaunchNewCollectionFragmentRunnable(_context, loadAt, _sourceSharedElement);
			_threadUtils.postOnUiThread(runnable, 0, true);
		}
	}

	private void handleNavToViaNewCollectionFragment(CollectionElement fromCollectionElement,
																									 LoadAt.CollectionTarget navFromTarget, LoadAt.Target toTarget, View sourceSharedElement)
	{
			// Only a Collection content element leads to a launch; any other kind of content does
			// nothing.
			ContentElement<?> contentElement = fromCollectionElement.getContentElement();
			if (contentElement instanceof Collection) {
				String findElementHref = ((Collection) contentElement).getFindElementHref();
				LoadAt loadAt;

				// Load via find-element when the collection has a FindElementHref, otherwise from the local cache
				if (findElementHref != null && !findElementHref.isEmpty()) {
					loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT,
										fromCollectionElement.getId(),
										navFromTarget, toTarget, _context);
				} else {
					loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_LOCAL_CACHE,
										fromCollectionElement.getId(),
										navFromTarget, toTarget, _context);
				}

				if (loadAt != null) {
						LaunchNewCollectionFragmentRunnable runnable =
										new LaunchNewCollectionFragmentRunnable(_context, loadAt, sourceSharedElement);
						_threadUtils.postOnUiThread(runnable, 0, true);
				}
			}
	}

	/**
	 * Static, holding only the context and load request, so the posted task does not reference the
	 * controller.
	 */
	private static class LaunchNewCollectionFragmentRunnable implements Runnable
	{
		private final CollectionContext _context;
		private final LoadAt _loadAt;
		private final View _sourceSharedElement;

		LaunchNewCollectionFragmentRunnable(CollectionContext context, LoadAt loadAt, View sourceSharedElement)
		{
			_context = context;
			_loadAt = loadAt;
			_sourceSharedElement = sourceSharedElement;
		}

		@Override
		public void run()
		{
			DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
							 "LaunchNewCollectionFragmentRunnable.run() %s",
							 _loadAt);

			// Runs on the UI thread through postOnUiThread, where activity navigation is done.
			CollectionActivity activity = _context.getActivity();
			activity.navigateTo(_loadAt, _sourceSharedElement);
		}
	}

	private void handleNavTo(int toIndex, String fragment, boolean allowRelativeNavTo)
	{
		// Translates a viewable index into its element; the overload below deals with a null
		// result.
		CollectionElement toElement = getCollectionElementAt(toIndex);
		handleNavTo(toElement, fragment, allowRelativeNavTo);
	}

	/**
	 * For example, with focus 2 and a target at viewable position 2 only the fragment is applied;
	 * a target at 5 in a list of 8 goes through doNavTo and the back stack; a target at 8 is
	 * logged as invalid.
	 */
	private void handleNavTo(CollectionElement toElement, String fragment, boolean allowRelativeNavTo)
	{
		if (toElement == null)
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,
					"Invalid navto request: %s",
					fragment);
		}
		else if (!toElement.isViewable())
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,
							 "Can't navto a non-viewable element: %s",
			fragment);
		}
		else
		{
			CollectionScrollPosition collectionScrollPos = _context.getScrollPositionManager()
																														 .getScrollPosition();
			int index = collectionScrollPos.getFocusIndex();
			String linkHref = toElement.getContentElement().getName();

			int viewablePosition;
			if (linkHref == null) {
				// An unnamed element falls back to its raw index instead of a name lookup.
				viewablePosition = toElement.getIndex();
			} else {
				viewablePosition = collectionScrollPos.getViewablePosition(linkHref);
			}

			if (viewablePosition == index)
			{
				handleFragment(toElement, fragment, allowRelativeNavTo);
			}
			else if (viewablePosition < collectionScrollPos.getViewableElements()
																									 .size() && viewablePosition >= 0)
			{
				final boolean animate = false;
				doNavTo(toElement, fragment, allowRelativeNavTo, animate);
			}
			else
			{
				DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,
								 "Invalid navto request - index of element: %d, fragment: %s",
								 viewablePosition,
				fragment);
			}
		}
	}

	/**
	 * A numeric fragment sets a tile index, and a trailing "%" makes it a percentage, e.g. "3"
	 * gives tile 3 and "50%" gives 50.0 with isPercentage true. Non-numeric text is handled in the
	 * catch block.
	 */
	void handleFragment(CollectionElement toElement, String fragment, boolean allowRelativeNavTo)
	{
		// If a tile number or named anchor is specified then modify the Article view.
		ContentElement<?> entity = (toElement != null)
				? toElement.getContentElement()
				: null;
		if (entity != null && entity instanceof Article)
		{
			if (fragment != null && fragment.isEmpty() == false)
			{

				boolean asPercentage = false;

				// Fragment is a tile number or a percentage
				try
				{
					String fragmentParam = fragment;
					if(fragmentParam.endsWith("%"))
					{
						asPercentage = true;
						fragmentParam = fragmentParam.substring(0, fragmentParam.length() - 1);
					}

					// Anything Double.parseDouble rejects, such as "last" or an anchor name,
					// throws NumberFormatException and goes to the catch block.
					Double fragmentValue = Double.parseDouble(fragmentParam);
					setArticlePosition(toElement, fragmentValue, asPercentage);
				}
				// Boundary, relative step or named anchor
				catch(NumberFormatException e)
				{
					int index;

					Article article = (Article) entity;

					// first and last are honoured whether or not relative steps are allowed; next
					// and previous need allowRelativeNavTo, and without it they, like any other
					// text, are set as a named anchor.
					ArticleBoundary boundary = parseBoundary(fragment);
					// Process First and Last boundary case
					if (boundary != null)
					{
						index = (boundary == ArticleBoundary.FIRST)
								? 0
								: article.getTiles().size() - 1;
						setArticlePosition(toElement, index, false);
					}
					else if (allowRelativeNavTo
							&& fragment.equalsIgnoreCase("next"))
					{
						// Out-of-range steps are silently ignored, e.g. focused page 4 of 5 tiles
						// gives 5 for next and no change.
						index = getCurrentFocusedPageNumber(toElement) + 1;
						// Check to see if index is too big
						if (index >= 0 && index < article.getTiles()
								.size())
						{
							setArticlePosition(toElement, index, false);
						}
					}
					else if (allowRelativeNavTo
							&& fragment.equalsIgnoreCase("previous"))
					{
						index = getCurrentFocusedPageNumber(toElement) - 1;
						// Check to see if index is too small
						if (index >= 0 && index < article.getTiles()
								.size())
						{
							setArticlePosition(toElement, index, false);
						}
					}
					else
					{
						article.setNamedAnchor(fragment);
					}
				}
			}
		}
		else
		{
			// A null element or a non-article entity ignores the fragment and only logs.
			DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
							 "handleFragment: Expected an Article. However, ContentElement was %s",
			entity);
		}
	}

	/**
	 * Pushes and moves only when the target is a different object from the focused element; no
	 * fragment is applied.
	 */
	private void doNavToCollection(CollectionElement collectionElement, boolean animate) {
		CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
		ScrollPosition currentElementPos = getElementCurrentPosition();
		CollectionElement currentElement = currentCollectionPos.getFocusElement();

		if(currentElement != collectionElement) {
			_backStackManager.pushToBackStack(currentElement, currentElementPos);
			_context.getScrollPositionManager().setScrollPosition(collectionElement,
					new ScrollDescriptor(this, animate),
					true);
		}
	}

	private void doNavTo(CollectionElement collectionElement, String fragment, boolean allowRelativeNavTo, boolean animate)
	{
		// Unlike doNavToCollection, this pushes to the back stack even when the target is already
		// focused.
		ContentElement<?> contentElement = collectionElement.getContentElement();
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
						 "doNavTo: collectionElement=\"%s\", fragment=\"%s\", allowRelativeNavTo=%b",
						 contentElement.getName(),
						 fragment,
						 allowRelativeNavTo);

		CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager()
																														.getScrollPosition();
		// Captured before handleFragment changes any article position, so the back stack stores
		// where the user was.
		ScrollPosition currentElementPos = getElementCurrentPosition();

		// Add current to the back stack
		_backStackManager.pushToBackStack(currentCollectionPos.getFocusElement(), currentElementPos);

		// Handle Page Number and Named Anchor anchor
		handleFragment(collectionElement, fragment, allowRelativeNavTo);

		// The fragment is applied before focus moves, so the article already has its new position
		// when it becomes focused.
		_context.getScrollPositionManager().setScrollPosition(collectionElement,
																													new ScrollDescriptor(this, animate),
																													true);
	}

	public void goToHome()
	{
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome");

		// Open top level element in collection
		Collection topLevelCollection = _context.getDrawerCollection();
		CollectionElement topLevelCollectionElement = _context.getDrawerCollectionElement();

		// With no leading chunk nothing happens, and the back stack is left as it was.
		if (topLevelCollection.getLeadingChunk() != null)
		{
			CollectionElement openTo = topLevelCollection.getLeadingChunk()
					.getViewableElement(0);
			boolean animate;

			// If the current context represents the top-level element, then directly nav. Otherwise, open the collection in a new activity.
			if (_context.isTopLevelElement() == true)
			{
				DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome: Context is for a top-level element.");
				Publication pub = (Publication) _context.getPublication().getCurrent();
				Collection toplevelContent = (Collection) pub.getTopLevelContent().getContentElement();
				animate = toplevelContent.isHorizontalNavigationEnabled();
				navTo(openTo, animate);
			}
			else
			{
				DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome: Context is NOT for a top-level element.");
				// Otherwise the first element is persisted as the drawer collection's scroll
				// position, then a new CollectionActivity replaces the whole task because of
				// NEW_TASK and CLEAR_TASK.
				String elementName = openTo.getContentElement().getName();
				CollectionScrollPosition scrollPos = new CollectionScrollPosition(elementName);
				topLevelCollectionElement.setScrollPosition(scrollPos, new ScrollDescriptor(this, false), false);

				topLevelCollectionElement.backgroundPersist();

				final LoadAt loadAt =
								new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, _context.getDrawerCollectionElement().getId(),
													 _context);

				Activity activity = _context.getActivity();
				Intent intent = new Intent(activity, CollectionActivity.class);
				intent.putExtra("load_at", loadAt);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
												Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activity.startActivity(intent);
			}

			// We want to clear the back stack here, since we're landing on home
			clearBackStack();
		}
	}

	private void openSettingsActivity()
	{
		// A null activity means the settings screen is silently not opened.
		CollectionActivity activity = _context.getActivity();
		if (activity != null)
		{
			Intent settingsActivity = new Intent(_context.getActivity(),
					SettingsActivity.class);
			activity.startActivity(settingsActivity);
		}
	}

	private void sendShareIntent()
	{
		// A null activity means sharing is silently skipped.
		CollectionActivity activity = _context.getActivity();
		if (activity != null)
		{
			activity.actionSocialShare();
		}
	}

	private void goToLastSavedPosition()
	{
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToLastSavedPosition");

		// Falls back to the activity's own back handling when the back stack yields nothing to
		// restore.
		boolean status = handleBackNavigation();
		if (!status)
		{
			Activity activity = _context.getActivity();
			activity.onBackPressed();
		}
	}

	private ScrollPosition getElementCurrentPosition()
	{
		// This is the scroll position of the focused element, for example an article's page, not
		// the collection's focus index.
		return _context.getScrollPositionManager()
				.getScrollPosition()
				.getFocusElement()
				.getScrollPosition();
	}

	private CollectionElement getCollectionElementAt(int index)
	{
		// This is a viewable index, so hidden elements are not counted.
		return _context.getScrollPositionManager().getScrollPosition().getElementAtViewableIndex(index);
	}

	/**
	 * Parse out the type of boundary.
	 *
	 * @param fragment
	 *            the boundary value
	 * @return FIRST, LAST or null
	 */
	private static ArticleBoundary parseBoundary(String fragment)
	{
		// Matching ignores case; any other text gives null, which handleFragment treats as not a
		// boundary.
		ArticleBoundary result = null;
		if (fragment.equalsIgnoreCase("first"))
		{
			result = ArticleBoundary.FIRST;
		}
		else if (fragment.equalsIgnoreCase("last"))
		{
			result = ArticleBoundary.LAST;
		}
		return result;
	}

	/**
	 * Get current Focused article page number within a chunk represented in the CollectionElement.
	 * Valid only for ContentElement that are Article Objects.
	 *
	 * @param articleElement
	 * @return current page number (int)
	 */
	private int getCurrentFocusedPageNumber(CollectionElement articleElement)
	{
		// Defaults to page 0 when the element has no scroll position or a non-article one.
		int index = 0;
		ScrollPosition scrollPosition = articleElement.getScrollPosition();
		if (scrollPosition != null )
		{
			if( scrollPosition instanceof ArticleScrollPosition )
			{
				index = ((ArticleScrollPosition)scrollPosition).getFocusIndex();
			}
			else
			{
				DpsLog.w(
						DpsLogCategory.NAVIGATION_CONTROLLER,
						"Unsupported ScrollPosition type %s",
						scrollPosition);
			}
		}
		return index;
	}

	private CollectionElement getCollectionElement(LoadAt.Target target)
	{
		// Returns the first viewable element whose name equals the target name exactly and whose
		// content kind matches the target kind, or null when none does.
		List<CollectionElement> viewableElements = _context
				.getScrollPositionManager().getScrollPosition()
				.getViewableElements();

		for (CollectionElement element : viewableElements)
		{
			ContentElement<?> contentElement = element.getContentElement();

			String name = contentElement.getName();
			if (name != null && name.equals(target.name))
			{

				// An article and a collection sharing one name are told apart by this kind check.
				if ((target instanceof LoadAt.CollectionTarget && contentElement instanceof Collection)
							|| (target instanceof LoadAt.ArticleTarget && contentElement instanceof Article))
				{
					return element;
				}
			}
		}

		return null;
	}

	private static class LaunchNavToParentRunnable implements Runnable
	{
		/**
		 * Static and holds only the context; it is run on the UI thread, where the activity's
		 * parent navigation takes place.
		 */
		private final CollectionContext _context;

		LaunchNavToParentRunnable(CollectionContext context)
		{
			_context = context;
		}

		@Override
		public void run()
		{
			DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
							 "LaunchNavToParentRunnable.run()");

			CollectionActivity activity = _context.getActivity();
			activity.navigateToParent();
		}
	}

	/**
	 * Tracks information about how a navigational change was initiated.
	 */
	public static class ScrollDescriptor
	{
		/**
		 * Compared by identity in equals, so two descriptors match only when they share the same
		 * caller object.
		 */
		public Object caller;
		public boolean animate;

		public ScrollDescriptor(Object caller, boolean animate)
		{
			this.caller = caller;
			this.animate = animate;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(getClass().getSimpleName());
			sb.append(": ");
			sb.append("animate=").append(animate);
			sb.append(", caller=").append(caller);
			return sb.toString();
		}

		@Override
		public boolean equals(Object other)
		{
			if (this == other)
			{
				return true;
			}

			ScrollDescriptor otherDesc = other instanceof ScrollDescriptor
					? (ScrollDescriptor) other
					: null;

			// Requires the same caller object and the same animate flag; any object that is not a
			// ScrollDescriptor is unequal.
			return otherDesc != null && caller == otherDesc.caller
						&& animate == otherDesc.animate;
		}
	}
}
