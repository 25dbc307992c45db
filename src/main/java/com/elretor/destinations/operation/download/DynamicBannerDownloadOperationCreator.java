/*
 * Builds a new update-and-download operation list for one dynamic banner each time the operation
 * system asks for one. Each create call first detaches the given removed-signal handler from the
 * previously built operation and then attaches it to the new one, so only the latest operation
 * reports its removal to that handler. The banner's name is read once at construction and returned
 * for logging.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationCreator;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.signal.Signal;

public class DynamicBannerDownloadOperationCreator implements OperationCreator {

    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private final DynamicBanner _banner;
    /**
     * Read once here, so later log lines show the name the banner had when this creator was built.
     */
    private final String _bannerName;
    private final Signal.Handler<Operation> _removedHandler;
    private final OperationFactory _operationFactory;

    //Holds the reference to the current operation created in create(), used to unregister its handler
    private Operation _operation = null;

    public DynamicBannerDownloadOperationCreator(Collection collection, CollectionElement collectionElement, DynamicBanner banner,
                                                 Signal.Handler<Operation> removedHandler, OperationFactory operationFactory) {
        _collection = collection;
        _collectionElement = collectionElement;
        _banner = banner;
        _bannerName = banner.getName();
        _removedHandler = removedHandler;
        _operationFactory = operationFactory;
    }

    /**
     * Does nothing before the first create call, when no operation has been built yet.
     */
    public void unregisterRemovedHandler() {
        if (_operation != null) {
            _operation.getRemovedSignal().remove(_removedHandler);
        }
    }

    public Signal.Handler<Operation> getRemovedHandler() {
        return _removedHandler;
    }

    @Override
    public Operation create() {
        // Unregister the removed handler from the previous operation before creating a new one
        unregisterRemovedHandler();

        // Each call builds a new operation from the same collection, element and banner, replacing
        // the reference used for unregistering.
        _operation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, _collectionElement, _banner, false);

        // Re register the removed handler on the current operation
        _operation.getRemovedSignal().add(_removedHandler);

        return _operation;
    }

    @Override
    public String getStringForLogging() {
        return _bannerName;
    }
}
