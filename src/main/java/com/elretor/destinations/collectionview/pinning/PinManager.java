package com.elretor.destinations.collectionview.pinning;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.pinning.PinCollectionOperationList;
import com.elretor.destinations.operation.update.EntityUpdateCheckOperation;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.ActivityLifecycleService;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.ExceptionUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.CalledFromWrongThreadException;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class orchestrates the downloading of pin collections. Collections are kept in a priority
 * stack: the collection at the top downloads while the ones below it are paused. When the top
 * download is finished or removed, the next collection in the stack is resumed.
 */
@Singleton
public class PinManager {
    /**
     * Keyed by entityId, so at most one pending pin operation exists per entity. Pinning another
     * version of that entity replaces and cancels the earlier operation. Guarded by the PinManager
     * monitor.
     */
    private final Map<String, PinCollectionOperationList> _pendingPinOperationsMap = new HashMap<>();
    /**
     * The top of the stack is the one collection downloading, and the entries below are paused.
     * Each entry is expected to have an operation in _pendingPinOperationsMap under its
     * collection's entityId.
     */
    private final Stack<CollectionToPin> _pendingCollectionsStack = new Stack<>();

    private final PinUtils _pinUtils;
    private final DatabaseUtils _databaseUtils;
    private final CollectionEvents _collectionEvents;
    private final ExceptionUtils _exceptionUtils;

    private final NetworkUtils _networkUtils;
    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;
    private final PreferencesService _preferenceService;
    private final ThreadUtils _threadUtils;
    private final SignalFactory.SignalImpl<FilteredCollection> _operationAddedSignal;

    /**
     * Listens to the status of the network connection.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
            NetworkInfo newValue = (NetworkInfo) change.getNewValue();
            // A retry happens only on a change from disconnected (null or not connected) to
            // connected. Changes between two connected states do nothing.
            if (((oldValue == null) || !oldValue.isConnected()) && ((newValue != null) && newValue.isConnected())) {
                DpsLog.d(DpsLogCategory.PINNING, "We're back online. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };

    /**
     * Listens to the collection activity resumed event. When the app is resumed,
     * retry any operations that may have failed during no connectivity.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity object) {
            // Resumes of any other Activity type are ignored.
            if (object instanceof CollectionActivity) {
                DpsLog.d(DpsLogCategory.PINNING, "Activity resumed. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };

    /**
     * Constructor for PinManager. This PinManager will retrieve all the pinned
     * FilteredCollections and enqueue operations to pin them.
     *
     * @param operationFactory		An OperationFactory to create pin operations with.
     */
    @Inject
    public PinManager(final OperationFactory operationFactory,
                      final BackgroundExecutor executor,
                      final SignalFactory signalFactory,
                      final NetworkUtils networkUtils,
                      final ActivityLifecycleService activityLifecycle,
                      final DatabaseUtils databaseUtils,
                      final PreferencesService preferenceService,
                      final CollectionEvents collectionEvents,
                      final ExceptionUtils exceptionUtils,
                      final PinUtils pinUtils,
                      final ThreadUtils threadUtils) {
        _operationFactory = operationFactory;
        _executor = executor;
        _databaseUtils = databaseUtils;
        _collectionEvents = collectionEvents;
        _exceptionUtils = exceptionUtils;
        _pinUtils = pinUtils;

        _networkUtils = networkUtils;
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        activityLifecycle.getActivityResumedSignal().add(_activityResumedHandler);

        _operationAddedSignal = signalFactory.createSignal();
        _preferenceService = preferenceService;
        _threadUtils = threadUtils;

        // In preflight with no stored account, all pinned content is cleared instead of resumed.
        // unpinAllCollections records the account again once it finishes.
        if (MainApplication.isPreflight() && _preferenceService.getString("PreflightAccountInfo") == null) {
            unpinAllCollections();
        } else {
            // Resume pinning for previously pinned collections.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Returns every collection whose pin state is not NONE, ordered by
                    // lastAccessedTime. The query runs on the executor rather than on the
                    // constructing thread.
                    List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);
                    DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) that have a pin state", collections.size());

                    // Each pinCollection call pushes onto the stack, so the last collection in
                    // query order ends on top and downloads. For example, if A, B and C are
                    // resumed in that order, C downloads and A and B stay paused.
                    for (FilteredCollection collection : collections) {
                        // Collections that are no longer entitled are unpinned instead of resumed.
                        if (!collection.isEntitled(true)) {
                            unpinCollection(collection);
                        } else if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
                            /* Found a previously pinned collection. Resume pinning the collection and its elements. */
                            DpsLog.d(DpsLogCategory.PINNING, "Resuming pinning of FilteredCollection %s", collection.getId());
                            List<CollectionElement> collectionElements = _databaseUtils.getCollectionElementsWithContentElement(collection);
                            // Without a focus element, pinCollection receives null and elements
                            // download in order.
                            if (collectionElements.isEmpty()) {
                                DpsLog.d(DpsLogCategory.PINNING, "Failed to find a CollectionElement parent. Elements will be be downloaded from first to last instead of prioritized based off of scroll position.");
                                pinCollection(null, collection, collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT));
                            } else {
                                pinCollection(collectionElements.get(0), collection, collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Pauses pinning of the FilteredCollection at the top of the priority stack.
     */
    public synchronized void pauseDownloads() {
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());
            if (operation == null) {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to pause pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                operation.pause();
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received pause request. Nothing to pause in pin manager.");
        }
    }

    /**
     * Resumes pinning of the FilteredCollection at the top of the priority stack.
     */
    public synchronized void resumeDownloads() {
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());
            if (operation == null) {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to resume pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                operation.resume();
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received resume request. Nothing to resume in pin manager.");
        }
    }

    /**
     * Starts the process of locking onto a collection, pinning its elements, and then setting the pin state.
     *
     * @param currentFocusedElement		The element that should be prioritized to download first. May be null.
     * @param ref						The collection that should be pinned
     * @param isSilent					Whether to pin the collection silently or not.
     *
     * @return the pin Operation created
     */
    public PinCollectionOperationList checkForUpdateAndPinCollection(final CollectionElement currentFocusedElement, final UnversionedReference<FilteredCollection> ref, final boolean isSilent) {
        // The update check and the entitlement refresh below block on waitForCompletion, so this
        // method must not run on the main thread.
        if (_threadUtils.isMainThread())
            throw new CalledFromWrongThreadException("We should not perform updates on the main thread.");

		/* check for a newer version of the collection */
        EntityUpdateCheckOperation checkForUpdateOperation = ref.checkForUpdate();
        // A failed update check is only logged; pinning continues with whatever getLatest returns.
        try {
            checkForUpdateOperation.resume();
            checkForUpdateOperation.waitForCompletion();
        } catch (Exception ex) {
            DpsLog.e(DpsLogCategory.PINNING, ex);
        }

		/* retrieve latest collection */
        FilteredCollection refreshedCollection = ref.getLatest();
        // A null return means no pin was started, and callers must handle it. The same applies to
        // the entitlement failures below.
        if (!refreshedCollection.isPinnable()) {
            DpsLog.e(DpsLogCategory.PINNING, "Attempting to pin a collection which cannot be pinned: %s", refreshedCollection.getEntityId());
            return null;
        }

		/* check whether we're online */
        boolean isOnline = _networkUtils.isOnline();
        DpsLog.i(DpsLogCategory.PINNING, "Network Utilities are %s online.", isOnline ? "" : "not");

		/* verify entitlements, could be outdated */
        if (!refreshedCollection.hasEntitlement()) {
            DpsLog.i(DpsLogCategory.PINNING, "Entitlements are not available for collection %s.  Refreshing.", refreshedCollection.getEntityId());
            Operation refreshOperation = refreshedCollection.refreshEntitlements();
            if (refreshOperation == null) {
                DpsLog.e(DpsLogCategory.PINNING, "Refresh operation was null for entitlement for %s", refreshedCollection.getEntityId());
                return null;
            }
            try {
                refreshOperation.waitForCompletion();
            } catch (Exception ex) {
                DpsLog.e(DpsLogCategory.PINNING, ex);
                return null;
            }
            if (refreshOperation.getState() == OperationState.FAILED) {
                DpsLog.e(DpsLogCategory.PINNING, "Failed to refresh entitlement for %s", refreshedCollection.getEntityId());
                return null;
            }
        }

        // The argument is true when offline, the same value the constructor passes for startup
        // resumes.
        if (!refreshedCollection.isEntitled(!isOnline)) {
            DpsLog.e(DpsLogCategory.PINNING, "Attempting to pin a collection (%s) to which the user is not entitled.", refreshedCollection.getEntityId());
            return null;
        }

		/* start pin */
        return pinCollection(currentFocusedElement, refreshedCollection, isSilent);
    }

    /**
     * Returns a Operation to pin a FilteredCollection and all of its elements.
     *
     * @param currentFocusedElement 	if set, the element that is being viewed by the user. The first element to be downloaded.
     * @param collection 				the collection to pin
     * @param isSilent 					whether elements in the collection should be downloaded without showing error dialogs or notifications
     */
    public synchronized PinCollectionOperationList pinCollection(final CollectionElement currentFocusedElement, final FilteredCollection collection, final boolean isSilent) {
        final String collectionId = collection.getId();
        DpsLog.i(DpsLogCategory.PINNING, "Requesting FilteredCollection become pinned: %s", collectionId);

        PinCollectionOperationList op = null;
        CollectionToPin pendingCollection = null;
        PinCollectionOperationList operationPinCollection = null;

        // Check if the collection is already in the stack and update it if so. The FilteredCollection should at least have a matching id.
        int collectionIndex = _pendingCollectionsStack.size()-1;
        while (collectionIndex >= 0) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.get(collectionIndex);
            String collectionEntityId = collectionToPin.collection.getEntityId();
            // If the entityId matches the entityId for the given collection but the collection itself differs,
            //   then we have a different version of the collection that we need to remove and cancel.
            if (collectionEntityId != null && collectionEntityId.equals(collection.getEntityId())) {
                // Versions are told apart by object identity, not by equals; two instances with
                // the same entityId are always treated as different versions.
                if (collectionToPin.collection == collection) {
                    // We have gotten to the collection in the stack that matches the given collectionId, so get its operation and break from the loop.
                    pendingCollection = collectionToPin;
                    operationPinCollection = _pendingPinOperationsMap.get(collectionEntityId);
                    DpsLog.d(DpsLogCategory.PINNING, "Found matching FilteredCollection at index %d for FilteredCollection %s", collectionIndex, collectionId);
                    if (operationPinCollection == null)
                        DpsLog.w(DpsLogCategory.PINNING, "Found a matching FilteredCollection but not a matching Operation when trying to pin FilteredCollection %s", collectionId);
                    break;
                } else {
                    DpsLog.d(DpsLogCategory.PINNING, "We're pinning a different collection that has the same entityId. Cancelling other version before pinning this version. ENTITY_ID:\"%s\", OLD:\"%s\", NEW:\"%s\"", collectionEntityId, collectionToPin.collection.getId(), collection.getId());
                    _pendingCollectionsStack.remove(collectionIndex);
                    Operation operation = _pendingPinOperationsMap.remove(collectionEntityId);
                    if (operation != null)
                        operation.cancel();
                }
            }

            collectionIndex--;
        }

        boolean startNewPinOperation = false;
        boolean retry = false;
        FilteredCollection collectionToPause = null;
        if (pendingCollection != null && operationPinCollection != null) {
            // If the collection was found but not at the top of the stack, push the operation to
            //   the top of the stack.
            boolean topOfStack = _pendingCollectionsStack.peek().collection == pendingCollection.collection;
            if (!topOfStack) {
                // We'll need to pause the collection that's currently at the top of the stack after pushing this operation on top of it.
                collectionToPause = _pendingCollectionsStack.peek().collection;
                // collectionIndex still holds the index where the loop broke, which is the
                // position of pendingCollection.
                _pendingCollectionsStack.remove(collectionIndex);
                _pendingCollectionsStack.push(pendingCollection);
            }

            // The operation has unexpectedly failed. Let's create a new one with the failed one's fields and then start it.
            if (operationPinCollection.getState() == OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.PINNING, "Matching Operation previously failed to pin. Creating a new Operation for collection %s", collectionId);
                _pendingPinOperationsMap.remove(pendingCollection.collection.getEntityId());
                startNewPinOperation = true;
                retry = true;
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming Operation with state %s and was not at the top of the stack for collection %s", operationPinCollection.getState(), collectionId);
                operationPinCollection.resume();
            }
        } else {
            // If we did not find an operation in the stack for the current FilteredCollection, then add it to the top of the stack.
            // We don't have a collection in the stack that we have to pause, so start an Operation for this collection and add to the stack.
            DpsLog.d(DpsLogCategory.PINNING, "Matching Operation was not found in the stack. Starting a new pin Operation for collection %s", collectionId);
            // A stack entry found without an operation is replaced by the new one.
            if (pendingCollection != null) {
                _pendingCollectionsStack.remove(collectionIndex);
            }
            pendingCollection = new CollectionToPin(currentFocusedElement, collection, isSilent);
            if (!_pendingCollectionsStack.isEmpty())
                collectionToPause = _pendingCollectionsStack.peek().collection;
            _pendingCollectionsStack.push(pendingCollection);
            startNewPinOperation = true;
            retry = true;
            // Monitoring starts each time a new entry is pushed. It stops only when
            // removeCollectionAndBeginNextPinInStack empties the stack.
            _networkUtils.monitorNetworkState(this);
        }

        // Pause the collection at the second in from the top of the stack.
        if (collectionToPause != null) {
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPause.getEntityId());
            if (operation != null) {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin Operation from collection %s", operation.getCollection().getId());
                operation.pause();
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "We have a collection to pause but an Operation was not found for collection %s", collectionToPause.getId());
            }
        }

        if (startNewPinOperation) {
            DpsLog.d(DpsLogCategory.PINNING, "Starting a new silent=%b pin Operation for collection %s", isSilent, collectionId);
            // The handlers are attached through setOperation before the operation is put in the
            // map and started, so the first state change is not missed.
            op = _operationFactory.createPinCollectionOperationList(currentFocusedElement, collection, isSilent);

            // setOperation adds PinManager's handlers as listeners to the new Operation.
            final CollectionToPin collectionToPin = pendingCollection;
            // The removed handler runs on whatever thread dispatches the signal. It locks
            // PinManager because it reads and changes the stack and the map.
            collectionToPin.setOperation(op, new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> operation) {
                    synchronized (PinManager.this) {
                        // A collection can finish in many strange and interesting ways. Let's check for the most common ones.
                        if (_pendingPinOperationsMap.get(collection.getEntityId()) == operation) {
                            OperationState state = operation.getState();
                            boolean pinStateErrorSet = collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);
                            // A failure without PINNED_WITH_ERROR leaves the operation in both the
                            // map and the stack. retryPinningIfNecessary can then rebuild it when
                            // the network reconnects or a CollectionActivity resumes.
                            if (state == OperationState.FAILED && !pinStateErrorSet) {
                                // Nothing to do here. Keep the pin Operation to retry download.
                                DpsLog.w(DpsLogCategory.PINNING, "Pin Operation failed. Keeping Operation to retry later for collection %s", collectionId);
                            } else {
                                if (pinStateErrorSet) {
                                    // Not a big deal if this Operation unexpectedly failed. Pinning download is not fatal.
                                    DpsLog.e(DpsLogCategory.PINNING, operation.getThrowable(), "Pin Operation failed with an unrecoverable error. We won't retry this download.");
                                } else {
                                    // Congratulations on completing this download. Onto the next! ... or wait around for the network to come back online.
                                    DpsLog.d(DpsLogCategory.PINNING, "Pin Operation completed with state %s for collection %s", state, collectionId);
                                }
                                // This re-enters pinCollection for the next entry while the
                                // monitor is held. Java monitors are reentrant, so the same thread
                                // does not block on itself.
                                removeCollectionAndBeginNextPinInStack(collection);
                            }

                            // Notifications go out for non-silent pins, including a failure whose
                            // operation is kept for a later retry.
                            if (!collectionToPin.isSilent) {
                                // Send out download complete or failure notifications.
                                if (state == OperationState.COMPLETED) {
                                    _collectionEvents.trackDownloadCompleteByPinning(collection);
                                    _pinUtils.showDownloadCompletedNotification(collection);
                                } else if (state == OperationState.FAILED) {
                                    ExceptionUtils.DownloadFailureType failureType = _exceptionUtils.getDownloadFailureType(operation.getThrowable());
                                    switch (failureType) {
                                        case NETWORK:
                                            _pinUtils.showDownloadFailedNoInternetNotification(collection);
                                            break;
                                        // A full disk shows the same notification as OTHER, but it
                                        // is tracked as a separate analytics event.
                                        case FULL_DISK:
                                            _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                            _collectionEvents.trackDownloadTerminatedByNoStorage(collection);
                                            break;
                                        case OTHER:
                                            _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                            _collectionEvents.trackDownloadTerminatedByError(collection);
                                            break;
                                        default:
                                            DpsLog.e(DpsLogCategory.PINNING, "Unhandled failure type \"%s\". %s", failureType, collectionId);
                                            break;
                                    }
                                }
                            }
                        } else {
                            DpsLog.w(DpsLogCategory.PINNING, "Operation completed but was not found in the pending Operations map. %s", collectionId);
                        }

                        // The display is refreshed after every removal, including ones that do not
                        // match the map.
                        PinNotificationService.updateNotificationDisplay();
                    }
                }
            }, new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> operation) {
                    // This handler does not take the PinManager lock; it only refreshes the
                    // notification.
                    OperationState state = operation.getState();
                    switch (state) {
                        case ACTIVE:
                            // Update the notification each time the operation becomes active, whether starting or resuming.
                            PinNotificationService.updateNotificationDisplay();
                            break;
                        case INITIALIZED:
                        case PAUSED:
                        case COMPLETED:
                        case FAILED:
                        case CANCELLED:
                            break;
                    }
                }
            }, new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> operation) {
                    PinNotificationService.updateNotificationProgress();
                }
            });

            _pendingPinOperationsMap.put(collection.getEntityId(), op);
            // The signal is dispatched while the monitor is held, so its listeners also run under
            // the PinManager lock.
            _operationAddedSignal.dispatch(collection);

            // retry is set together with startNewPinOperation on every path, so every newly
            // created operation is started.
            if (retry) {
                try {
                    op.start();
                } catch (Operation.DoubleStartException e) {
                    DpsLog.wtf(DpsLogCategory.PINNING, "Double starting a newly created Operation.");
                }
            }
        }

        // Returns the new operation, the existing one that was resumed, or null when the stack
        // entry had no operation and no new one was created.
        return startNewPinOperation ? op : operationPinCollection;
    }

    /**
     * Pins a collection if necessary based on the pin state of the old version of the collection and if the new version of the collection is pinnable.
     */
    public Operation pinUpdatedCollectionIfNecessary(CollectionElement currentFocusedElement, FilteredCollection oldVersionOfCollection, FilteredCollection newVersionOfCollection) {
        if (!oldVersionOfCollection.isPinStateSet(FilteredCollection.PinState.NONE)) {
            DpsLog.d(DpsLogCategory.PINNING, "Old version of the collection had a pin state set. %s - %s", oldVersionOfCollection.getEntityId(), oldVersionOfCollection.getLocalStorageId());
            // Pin the new version of the collection if the old version had a pin state.
            if (newVersionOfCollection.isPinnable()) {
                DpsLog.d(DpsLogCategory.PINNING, "New version of the collection is pinnable. Pinning new version. %s - %s", newVersionOfCollection.getEntityId(), newVersionOfCollection.getLocalStorageId());
                // A collection that was already PINNED re-downloads silently, so an update of
                // finished content shows no notifications.
                boolean isSilent = oldVersionOfCollection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT) || oldVersionOfCollection.isPinStateSet(FilteredCollection.PinState.PINNED);
                return pinCollection(currentFocusedElement, newVersionOfCollection, isSilent);
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "New version of the collection is NOT pinnable. Unpinning old version. newVersion = %s - %s", newVersionOfCollection.getEntityId(), newVersionOfCollection.getLocalStorageId());
                unpinCollection(oldVersionOfCollection);
            }
        }
        return null;
    }

    /**
     * Cancels the download of the FilteredCollection referred to by the provided
     * ref and resumes downloading other pinned FilteredCollections.
     *
     * @param collection		the FilteredCollection to unpin.
     *
     * @return the unpin Operation created
     */
    public Operation unpinCollection(FilteredCollection collection) {
        DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become unpinned: %s", collection.getId());

        // The cancel and the stack removal happen under one lock, so the map and the stack change
        // together. The unpin operation below runs outside the lock.
        synchronized (this) {
            // The lookup is by entityId, so the pending operation for that entity is cancelled
            // even if it belongs to another version. The stack entry of that operation's collection
            // is then removed.
            if (_pendingPinOperationsMap.containsKey(collection.getEntityId())) {
                PinCollectionOperationList pendingOperation = _pendingPinOperationsMap.get(collection.getEntityId());
                pendingOperation.cancel();
                removeCollectionAndBeginNextPinInStack((FilteredCollection) pendingOperation.getCollection());
            }
        }

        // The unpin operation runs whether or not a pending pin existed.
        Operation operation = collection.getOrCreateUnpinOperation();
        operation.resume();
        return operation;
    }

    public Operation unpinAllCollectionVersions(FilteredCollection collection, boolean isUserRequested) {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections with entityId=%s", collection.getEntityId());
        Operation operation = _operationFactory.createUnpinCollectionOperationList(collection, isUserRequested);
        operation.resume();
        return operation;
    }

    public void unpinAllCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections");

        // Clear the stored preflight account; it is recorded again once the collections are unpinned.
        _preferenceService.setString("PreflightAccountInfo", null);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);
                for (FilteredCollection collection : collections) {
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE))
                        unpinCollection(collection);
                }

                // In preflight, remember which account the pinned content belongs to.
                if (MainApplication.isPreflight()) {
                    // With no profile the key stays null, so the next preflight launch unpins
                    // everything again.
                    AdobeAuthUserProfile profile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();
                    if (profile != null) {
                        _preferenceService.setString("PreflightAccountInfo", profile.getAdobeID());
                    }
                }
            }
        });
    }

    /**
     * For previously pinnable collections that are not entitled anymore, for
     * whatever reason. The app will start to unpin those collections.
     */
    public void unpinNonEntitledCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing collections that are not entitled");
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);
                for (FilteredCollection collection : collections) {
                    if (!collection.isEntitled()) {
                        unpinCollection(collection);
                    }
                }
            }
        });
    }

    /**
     * Removes the provided collection and begins the next pin in the stack.
     *
     * @param collection		The collection to remove.
     */
    private synchronized void removeCollectionAndBeginNextPinInStack(FilteredCollection collection) {
        // The map entry is removed before the next entry is restarted, so pinCollection finds the
        // next collection's own operation and not the removed one.
        _pendingPinOperationsMap.remove(collection.getEntityId());
        int collectionIndex = _pendingCollectionsStack.size()-1;
        boolean foundCollection = false;
        // Remove the collection from the stack.
        while (collectionIndex >= 0) {
            CollectionToPin collectionToRemove = _pendingCollectionsStack.get(collectionIndex);
            if (collectionToRemove.collection == collection) {
                _pendingCollectionsStack.remove(collectionToRemove);
                foundCollection = true;
                break;
            }
            collectionIndex--;
        }

        if (!_pendingCollectionsStack.isEmpty()) {
            // Start the next download in the priority list.
            CollectionToPin nextCollection = _pendingCollectionsStack.peek();
            // The next entry is restarted through pinCollection, which finds it on top and resumes
            // its operation or rebuilds it if it FAILED. This happens only when the removed
            // collection was actually in the stack.
            Operation nextOperation = _pendingPinOperationsMap.get(nextCollection.collection.getEntityId());
            if (nextOperation != null) {
                if (foundCollection) {
                    DpsLog.d(DpsLogCategory.PINNING, "Resuming or retrying next pin operation in the stack for collection %s", nextCollection.collection.getId());
                    pinCollection(nextCollection.collectionElement, nextCollection.collection, nextCollection.isSilent);
                } else {
                    DpsLog.d(DpsLogCategory.PINNING, "Not resuming next pin operation in the stack because the collection to remove was not found - collection %s", nextCollection.collection.getId());
                }
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "Next operation in the stack did not match an existing Operation - collection %s", nextCollection.collection.getId());
            }
        } else {
            // This is the counterpart of monitorNetworkState in pinCollection.
            _networkUtils.stopMonitoringNetworkState(this);
            DpsLog.d(DpsLogCategory.PINNING, "Pin stack is empty. Done downloading pinned collections.");
        }
    }

    public Signal<FilteredCollection> getOperationAddedSignal() {
        return _operationAddedSignal;
    }

    /**
     * Returns the pending pin operation for the given collection or null if there isn't one.
     *
     * @param collection the collection for which a pin operation is being requested
     *
     * @return the pin operation or null if there isn't one yet
     */
    public synchronized PinCollectionOperationList getPinOperation(FilteredCollection collection) {
        PinCollectionOperationList operation = _pendingPinOperationsMap.get(collection.getEntityId());

        // We found a operation with the same entityId, but the FilteredCollections don't match, so let's
        //   pretend that the operation was not found by returning null. The FilteredCollection
        //   is a different version of the entityId, so the FilteredCollection will be removed by cancelling the
        //   operation that was created previously.
        if (operation != null && operation.getCollection() != collection)
            operation = null;
        return operation;
    }

    /**
     * Returns the collection that is currently being downloaded by the
     * PinManager or null if there are none.
     *
     * @return the collection being downloaded or null
     */
    public synchronized CollectionToPin getTopPinCollection() {
        CollectionToPin collectionToPin = null;
        if (!_pendingCollectionsStack.isEmpty()) {
            collectionToPin = _pendingCollectionsStack.peek();
            // Silent downloads are not PinManager downloads for the UI. Return null in this case.
            // We're returning the top collection instead of the top not silent collection. Not sure this is right.
            if (collectionToPin.isSilent)
                collectionToPin = null;
        }
        return collectionToPin;
    }

    /**
     * Returns a clone (a copy) of the pending collections stack, without the silent collections.
     */
    synchronized Stack<CollectionToPin> getPendingCollectionsClone() {
        // The copy is shallow, so the CollectionToPin entries are shared with the live stack.
        // Iteration runs from bottom to top.
        Stack<CollectionToPin> clonedCollections = (Stack<CollectionToPin>)_pendingCollectionsStack.clone();

        // Remove silent collections before returning the stack.
        Iterator<CollectionToPin> iterator = clonedCollections.iterator();
        while (iterator.hasNext()) {
            CollectionToPin collectionToPin = iterator.next();
            if (collectionToPin.isSilent)
                iterator.remove();
        }

        return clonedCollections;
    }

    /**
     * Retries to pin the FilteredCollection at the top of the stack if the pin Operation has failed.
     * This should only be called when the app resumes and when the network comes back online.
     */
    private synchronized void retryPinningIfNecessary() {
        // Only the top entry is retried; failed entries lower down wait until they reach the top.
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            Operation operation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());
            if (operation != null && operation.getState() == OperationState.FAILED) {
                pinCollection(collectionToPin.collectionElement, collectionToPin.collection, collectionToPin.isSilent);
            }
        }
    }

    /**
     * Gets the current download percentage of the given collection.
     *
     * @param collection
     *
     * @return The percentage of the download completed in the [0.0 - 1.0] range. Returns 0.0 if the
     * download hasn't started or the operation to determine the download hasn't been created.
     */
    public double getDownloadPercent(FilteredCollection collection) {
        double progress = 0.0;
        // Finished pin states report 1.0 without consulting any operation.
        if (collection.isPinStateSet(FilteredCollection.PinState.PINNED) || collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
            progress = 1.0;
        else {
            PinCollectionOperationList operation = getPinOperation(collection);
            if (operation != null) {
                OperationProgress operationProgress = operation.getProgress();
                if (operationProgress != null)
                    progress = operationProgress.getProgressPercent();
            }
        }

        return progress;
    }

    /**
     * Gets the state of the download of a given collection.
     *
     * @param collection
     *
     * @return PinProgressState.NONE if the collection is not being pinned. PinProgressState.DOWNLOAD_ACTIVE
     * if the PinManager has an operation created and it is currently active. PinProgressState.DOWNLOAD_PAUSED
     * if the PinManager has an operation created and it is currently paused or an operation has not been
     * created yet but the collection is currently being pinned.
     */
    public PinProgressState getProgressState(FilteredCollection collection) {
        PinProgressState progressState = PinProgressState.NONE;

        boolean isCollectionFullyDownloaded = collection.isPinStateSet(FilteredCollection.PinState.PINNED) || collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);
        if (isCollectionFullyDownloaded)
            progressState = PinProgressState.DOWNLOAD_COMPLETE;
        else {
            Operation pinCollectionOperation = getPinOperation(collection);
            if (pinCollectionOperation != null) {
                switch (pinCollectionOperation.getState()) {
                    case FAILED:
                    case CANCELLED:
                    case INITIALIZED:
                    case PAUSED:
                        progressState = PinProgressState.DOWNLOAD_PAUSED;
                        break;
                    // COMPLETED counts as active, while FAILED and CANCELLED count as paused until
                    // the operation is removed or retried.
                    case ACTIVE:
                    case COMPLETED:
                        progressState = PinProgressState.DOWNLOAD_ACTIVE;
                        break;
                }
            }

            boolean isCollectionInProgress = collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
            // This covers a persisted in-progress state with no operation yet, for example before
            // the constructor's background resume has run.
            if (isCollectionInProgress && progressState == PinProgressState.NONE) {
                DpsLog.w(DpsLogCategory.PINNING, "Collection download is in progress for a collection that the PinManager has not created an operation for. %s", collection.getEntityId());
                progressState = PinProgressState.DOWNLOAD_PAUSED;
            }
        }

        return progressState;
    }

    /**
     * Gets all of the FilteredCollections that are able to unpinned. The DatabaseUtils is queried
     * and these collections are merged with the collections known by the PinManager. A collection
     * is unpinnable when PinState is not NONE.
     *
     * @return A list of FilteredCollections that can be unpinned.
     */
    public Set<FilteredCollection> getCollectionsThatCanBeUnpinned() {
        return getCollectionVersionsThatCanBeUnpinned(null);
    }

    /**
     * Gets all of the FilteredCollections with the given entityId that are able to unpinned. The
     * DatabaseUtils is queried and these collections are merged with the collections known by the
     * PinManager. A collection is unpinnable when PinState is not NONE.
     *
     * @param entityId The entityId of the FilteredCollection to find versions of. If null, collections
     *                 of every entityId will be returned.
     * @return A list of FilteredCollections that can be unpinned.
     */
    public Set<FilteredCollection> getCollectionVersionsThatCanBeUnpinned(String entityId) {
        // Collections in the database are sorted by newest to oldest accessed. The set that this
        //   method returns is unsorted.
        Set<FilteredCollection> collections = new HashSet<>(_databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", entityId, true));

        DpsLog.d(DpsLogCategory.PINNING, "Found %d database collections that can be unpinned. entityId=%s", collections.size(), entityId);

        // Some of the collections that can be unpinned may not be in the DB yet. Add any of those collections to the set.
        synchronized (this) {
            // Stack entries not yet returned by the database query are merged in. add returns
            // false for collections already present.
            for (CollectionToPin collectionToPin : _pendingCollectionsStack) {
                if ((entityId != null) && !entityId.equals(collectionToPin.collection.getEntityId()))
                    continue;
                if (collections.add(collectionToPin.collection))
                    DpsLog.d(DpsLogCategory.PINNING, "Added PinManager collection that can be unpinned. id=%s", collectionToPin.collection.getId());
            }
        }

        DpsLog.d(DpsLogCategory.PINNING, "Found %d total collections that can be unpinned. entityId=%s", collections.size(), entityId);

        return collections;
    }

    /**
     * Allows PinManager to keep a collection, download operation, and event handlers together.
     */
    static class CollectionToPin {
        private PinCollectionOperationList _operation = null;

        private Signal.Handler<Operation<OperationProgress>> _removedHandler = null;
        private Signal.Handler<Operation<OperationProgress>> _stateChangedHandler = null;
        private Signal.Handler<Operation<OperationProgress>> _progressChangedHandler = null;

        /**
         * May be null when the pin started without a focus element.
         */
        public final CollectionElement collectionElement;

        public final FilteredCollection collection;

        final boolean isSilent;

        CollectionToPin(CollectionElement element, FilteredCollection collection, boolean isSilent) {
            this.collectionElement = element;
            this.collection = collection;
            this.isSilent = isSilent;
        }

        /**
         * Sets the operation and adds the given handlers to its signals.
         *
         * @param operation the Operation to pin a collection
         * @param removedHandler a handler executed when the Operation is removed
         * @param stateChangedHandler a handler executed when the Operation's state changes
         * @param progressChangedHandler a handler executed when the Operation's progress changes
         */
        public synchronized void setOperation(PinCollectionOperationList operation,
		                                      Signal.Handler<Operation<OperationProgress>> removedHandler,
                                              Signal.Handler<Operation<OperationProgress>> stateChangedHandler,
		                                      Signal.Handler<Operation<OperationProgress>> progressChangedHandler) {
            // Locks the CollectionToPin, not PinManager. The handlers are kept alongside the
            // operation they were added to.
            _operation = operation;

            _removedHandler = removedHandler;
            _operation.getRemovedSignal().add(_removedHandler);

            _stateChangedHandler = stateChangedHandler;
            _operation.getStateChangeSignal().add(_stateChangedHandler);

            _progressChangedHandler = progressChangedHandler;
            _operation.getProgressSignal().add(_progressChangedHandler);
        }

        public synchronized PinCollectionOperationList getOperation() {
            return _operation;
        }
    }
}
