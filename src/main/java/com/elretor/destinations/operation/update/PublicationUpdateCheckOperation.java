package com.elretor.destinations.operation.update;

import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.model.vo.PublicationDescriptor;

/**
 * This update check first brings a changed top-level collection up to date, so that collection
 * exists before the new publication entity is created.
 */
public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation {

	public PublicationUpdateCheckOperation(UnversionedReference<Publication> entity) {
		super(entity);

		// The reference is kept with its type here because the base class holds its own copy
		// privately.
		_publication = entity;
	}

	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
		// Descriptors for a publication reference are expected to be PublicationDescriptor, and
		// anything else fails this cast.
		PublicationDescriptor desc = (PublicationDescriptor)newDesc;

		CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);
		// A descriptor without a top-level collection aborts the update, so no new publication
		// entity is created.
		if (null == topLevelContentDescriptor) {
			throw new Exception("No top level collection in the publication descriptor");
		}

		//Gets the new publication's top level collection and its unversioned reference.
		Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDescriptor);
		UnversionedReference<Collection> reference = _entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId, topLevelCollection);
		// Only a top-level collection that differs from the current one is fetched, and both
		// branches block until that work finishes.
		if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId())) {
			if (reference.getCurrent().isShell()) {
				//The current publication's top level collection isn't the same as the new publication's top level collection. If the reference's current collection
				//	is a shell, then run a refresh on it, otherwise do an update check.
				reference.getCurrent().refresh().waitForCompletion();
			} else {
				//The current publication's top level collection isn't the same as the new publication's top level collection. Run an update check.
				reference.checkForUpdate(true, false).waitForCompletion();
			}
		}
	}

	private UnversionedReference<Publication> _publication;
}
