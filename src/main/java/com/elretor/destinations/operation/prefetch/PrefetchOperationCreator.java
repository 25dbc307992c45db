/*
 * Builds the prefetch operation for one card on demand: create returns the factory's
 * PrefetchCardOperationList for the card when its content is an Article or a Collection, and
 * otherwise logs the content type and returns null.
 */
package com.elretor.destinations.operation.prefetch;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationCreator;
import com.elretor.destinations.operation.OperationFactory;

public class PrefetchOperationCreator implements OperationCreator {

	private final OperationFactory _operationFactory;
	private final Card _card;
	private final String _cardName;

	/**
	 * @param card The card to prefetch.
	 */
	public PrefetchOperationCreator(OperationFactory operationFactory, Card card) {
		_operationFactory = operationFactory;
		_card = card;
		// The name is read once at construction, so the card's content element must already exist;
		// it feeds the logs and getStringForLogging.
		_cardName = _card.getContentElement().getName();
	}

	@Override
	public Operation create() {
		Operation operation = null;

		ContentElement<?> contentElement = _card.getContentElement();
		if (contentElement instanceof Article || contentElement instanceof Collection) {
			DpsLog.v(DpsLogCategory.PREFETCH, "Building operation to prefetch card \"%s\"", _cardName);
			operation = _operationFactory.createPrefetchCardOperationsList(_card);
		}
		else {
			DpsLog.v(DpsLogCategory.PREFETCH, "Not prefetching content for %s card \"%s\"",
					contentElement.getClass().getSimpleName(), _cardName);
		}

		// Callers get null for any other content type, such as a card holding neither an Article
		// nor a Collection, and must handle it.
		return operation;
	}

	@Override
	public String getStringForLogging() {
		return _cardName;
	}
}
