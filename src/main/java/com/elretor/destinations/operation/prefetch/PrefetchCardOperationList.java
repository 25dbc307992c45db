/*
 * Prefetches what a card needs to be displayed, using three items. The first refreshes the card's
 * content when it is a shell collection. The second refreshes offers for shell collections or
 * collections that open to content view. The third updates or downloads the first visible child
 * when it is an Article missing manifest data or a shared resource, or when it is a shell. The
 * items share state through fields written in their checks and read later, so they rely on being
 * evaluated in array order. After the list completes, a shared resource update check is requested
 * for the relevant collection.
 */
package com.elretor.destinations.operation.prefetch;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.OperationTaskType;
import com.elretor.destinations.operation.exceptions.OperationException;
import com.elretor.destinations.operation.update.CollectionSharedResourceUpdateCheckOperationCreator;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

import java.io.FileNotFoundException;

/**
 * An OperationList that prefetches content in a card.
 */
public class PrefetchCardOperationList extends OperationList {

	private final Card _card;
	private final OperationFactory _operationFactory;
	/**
	 * Written by stage 1's check and read by stage 2; it stays false when the card content is not
	 * a Collection.
	 */
	private boolean _isShellCollection = false;
	/**
	 * Chosen by stage 3's check and read by its submit; null means no visible child was found and
	 * stage 3 does nothing.
	 */
	private CollectionElement _visibleChildCollectionElement = null;
    /**
     * Set in stage 1's check and used only in log messages of every stage.
     */
    private String _cardElementName = null;
	/**
	 * The hashCode value captured at construction prefixes each log line so interleaved prefetch
	 * lists can be told apart.
	 */
	private final int _hashCode;

	public PrefetchCardOperationList(Card card, OperationFactory operationFactory) {
		_card = card;
		_operationFactory = operationFactory;
		_hashCode = hashCode();
	}

	@Override
	protected OperationListItem[] getItems() {

		OperationListItem refreshShellCollection = new OperationListItem() {
			@Override public boolean needsToPerformOperation() {
				final ContentElement contentElement = _card.getContentElement();
				_cardElementName = contentElement.getName();
				if (contentElement instanceof Collection) {
					// Only a shell collection is refreshed here, and the result is remembered for
					// stage 2.
					_isShellCollection = contentElement.isShell();
					if (!_isShellCollection) {
						DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a shell. Not refreshing.",
								_hashCode, _cardElementName);
					}
					return _isShellCollection;
				}
				else {
					DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a Collection. Element is a %s. Not refreshing.",
							_hashCode, _cardElementName, contentElement.getClass().getSimpleName());
					return false;
				}
			}

			@Override public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
				DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Refreshing shell Collection \"%s\"", _hashCode, _cardElementName, _cardElementName);
				return _card.getContentElement().refresh();
			}
		};

		OperationListItem refreshCollectionOffers = new OperationListItem() {
			@Override public boolean needsToPerformOperation() {
				// A shell collection refreshed in stage 1 always has its offers refreshed as well,
				// whatever its OpenTo value.
				if (_isShellCollection) {
					return true;
				}

				ContentElement contentElement = _card.getContentElement();
				boolean opensIntoContentView = contentElement instanceof Collection
						&& ((Collection)contentElement).getOpenTo() == Collection.OpenTo.CONTENT_VIEW;

				boolean needsOperation = opensIntoContentView;
				if (!needsOperation) {
					DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Not refreshing offers. We only refresh offers on shell Collections or Collections that open to content.",
							_hashCode, _cardElementName);
				}
				return needsOperation;
			}

			@Override public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
				ContentElement contentElement = _card.getContentElement();
				DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Refreshing shell Collection offers \"%s\"",
						_hashCode, _cardElementName, contentElement.getName());
				return contentElement.refreshOffers();
			}
		};

		OperationListItem prefetchVisibleChildElement = new OperationListItem() {
			@Override public boolean needsToPerformOperation() {
				final ContentElement contentElement = _card.getContentElement();
				if (contentElement instanceof Collection) {

					// If the (leading) card content is a collection that opens to content, then use the first
					// viewable element of its leading chunk.

					// Otherwise, assume the card content is the initial item on a navigation track,
					// so the collection is poised to be viewed.
					Collection collection = (Collection) contentElement;
					// For a collection opening to content view, the child is the first viewable
					// element of the leading chunk; a missing or empty chunk gives null.
					if (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
						ISignalingPagedChunk firstChunk = collection.getLeadingChunk();
						_visibleChildCollectionElement =  firstChunk == null || firstChunk.isEmpty() ? null : firstChunk.getViewableElement(0);
					}
					else {
						// Otherwise the card's own collection element is treated as the item about
						// to be viewed.
						_visibleChildCollectionElement = _card.getCollectionElement();
					}
				}
				else {
					// The card content is not a collection, so we just need it.
					_visibleChildCollectionElement = _card.getCollectionElement();
				}

				if (_visibleChildCollectionElement != null) {
					ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();
					if (visibleChildContentElement instanceof Article) {
						Article article = (Article)visibleChildContentElement;
						// Short-circuit order matters: getManifest is only consulted when the
						// article is not a shell and its manifest XML is downloaded.
						if (article.isShell() || !article.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML) || article.getManifest() == null) {
							return true;
						}
						else {
							// Each shared resource is checked at its latest version; the first one
							// lacking a parsed JSON manifest or a downloaded JSON part makes the
							// stage run.
							for (DynamicContentSharedResource dcsr : article.getSharedResources()) {
								SharedResource sharedResource = dcsr.getSharedResource().getLatest();
								// if we have a manifest (not null) and it's downloaded, then we're good. Otherwise fall through and return true.
								if (sharedResource.getManifestJson() == null || !sharedResource.isDownloaded(SharedResource.DownloadPart.JSON)) {
									return true; // if we detect any non-downloaded, non-parsed manifests. Return true.
								}
							}
							DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Article is updated and the manifest(s) are downloaded and parsed. Doing nothing. \"%s\"",
									_hashCode, _cardElementName, article.getName());
							return false; // no article content to download or parse.
						}
					}
					else if (visibleChildContentElement.isShell()) {
						return true;
					}
					else {
						DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Not downloading anything for initial visible %s \"%s\". We only process Articles or shell Collections in this stage.",
								_hashCode, _cardElementName, visibleChildContentElement.getClass().getSimpleName(), visibleChildContentElement.getName());
					}
				}
				else {
					DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: We do not have a visible collection element. Doing nothing.", _hashCode, _cardElementName);
				}

				return false;
			}

			@Override public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                Operation<?> op;
                // Relies on the field set by this item's check; because the branches mirror that
                // check, a non-Article here is a shell to refresh.
                ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();
                if (visibleChildContentElement instanceof Article) {
                    Article article = (Article) _visibleChildCollectionElement.getContentElement();
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Updating, downloading manifest(s), and/or parsing manifest(s) for article \"%s\"",
                            _hashCode, _cardElementName, article.getName());

                    // The child's collection element and its owning collection are passed with the
                    // article, so the update list works on the article where it appears.
                    op = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_visibleChildCollectionElement.getCollection(),
                            _visibleChildCollectionElement,
                            article,
                            true);
                }
                else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Refreshing first item in the Collection. It is a shell \"%s\".",
                            _hashCode, _cardElementName, visibleChildContentElement.getName());

                    op = visibleChildContentElement.refresh();
                }
                // Unlike stages 1 and 2, this operation is resumed here before being returned.
                op.resume();
                // The unchecked cast narrows Operation<?> to the declared return type.
                return (Operation<OperationProgress>)op;
			}
		};

		return new OperationListItem[] {
				refreshShellCollection,
				refreshCollectionOffers,
				prefetchVisibleChildElement
		};
	}

	@Override
	protected void triggerCompletion() throws OperationException {
		// The base completion runs first so getState reflects the final state; the follow-up is
		// only requested when that state is COMPLETED.
		super.triggerCompletion();

		if (getState() == OperationState.COMPLETED) {
			Collection sharedResourceUpdateCollection = null;
			final ContentElement contentElement = _card.getContentElement();
			// The collection to check is the card content when it opens to content view, otherwise
			// the collection holding the card's element.
			if (contentElement instanceof Collection && ((Collection)contentElement).getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
				sharedResourceUpdateCollection = (Collection)contentElement;
			}
			else {
				CollectionElement cardCollectionElement = _card.getCollectionElement();
				// a card may have no collection element; then there is nothing to check
				if (cardCollectionElement != null) {
					sharedResourceUpdateCollection = cardCollectionElement.getCollection();
				}
			}
			if (sharedResourceUpdateCollection != null) {
				// The creator is built with the same factory, so the check operation comes from
				// the same source as the prefetch steps.
				_operationManager.requestOperation(OperationTaskType.COLLECTION_SHARED_RESOURCE_UPDATE_CHECK,
						sharedResourceUpdateCollection,
						new CollectionSharedResourceUpdateCheckOperationCreator(sharedResourceUpdateCollection, _operationFactory),
						false);
			}
		}
	}
}
