package com.elretor.destinations.operation.purge;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.ManifestJsonDescriptor;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class manages a centralized list of all purgeables on disk, and their place in the purge
 * queue. The class tracks the size of each purgeable's files in the external files and cache
 * directories. When the total size hits the threshold specified in the settings,
 * purging occurs until the total size hits the lower threshold specified in the settings
 */
@Singleton
public class PurgeManager {

    /**
     * Every purgeable the manager knows of, queued or not, mapped to its one tracking entry.
     * Entries are only created in createPurgeComparable, so each purgeable's bytes are counted
     * once.
     */
    private final HashMap<Purgeable,PurgeComparable> _purgeablesOnDisk = new HashMap<Purgeable,PurgeComparable>();

    /**
     * Entries are taken out of the queue while they carry a blocker and put back when the last one
     * goes. The purge loop still re-checks each polled entry before purging it.
     */
    private final PriorityBlockingQueue<PurgeComparable> _purgeQueue = new PriorityBlockingQueue<PurgeComparable>();

    /**
     * Version-change handlers registered on shared-resource references. A handler removes itself
     * when it acts on a version change; a fresh one is registered while its content stays pinned.
     */
    private final Set<Signal.Handler> _sharedResourceUpdateHandlers = new HashSet<Signal.Handler>();

    /**
     * The last set of shared resources each dynamic content holds pinning blockers on. It is
     * compared with the current set to find versions to release.
     */
    private final Map<DynamicContent, List<SharedResource>> _pinnedSharedResources =
            new HashMap<DynamicContent, List<SharedResource>>();

    private final SettingsService _settingsService;

    private final BackgroundExecutor _executor;

    private final OperationFactory _operationFactory;

    private final FileUtils _fileUtils;

    private final DatabaseUtils _databaseUtils;

    /**
     * Sum of the counted purgeable sizes in bytes, where pinned purgeables count as zero. It is
     * clamped to 0 whenever an update would drive it negative.
     */
    private final AtomicLong _bytesConsumed = new AtomicLong(0);

    /**
     * True from the moment a purge runnable is queued until that runnable starts, so repeated
     * checks queue it at most once.
     */
    private final AtomicBoolean _purgeNeeded = new AtomicBoolean(false);

    /**
     * Objects that hold off all purge runs, not single purgeables. The manager itself is one until
     * startup restoration finishes.
     */
    private final Set<Object> _purgePreventers = new HashSet<Object>();

    /**
     * Set on a disk-full notice. It forces a purge regardless of the thresholds and is cleared
     * only after a purge loop ends.
     */
    private final AtomicBoolean _receivedDiskFullFailure = new AtomicBoolean(false);

    private final long _cachePurgeUpperThreshold;

    private final long _cachePurgeLowerThreshold;

    private final File _cacheDir;

    private final File _filesDir;

    /**
     * The operation currently purging, or null. It is written and read under the manager lock so
     * registerPurgeBlocker can cancel it.
     */
    private AbstractPurgeOperation _purgeOperation = null;

    /**
     * Reads the thresholds, then restores state on the background executor. That task finishes
     * purges interrupted in a previous run, counts every purgeable on disk and re-registers pin
     * blockers.
     */
    @Inject
    public PurgeManager(final SettingsService settingsService, final BackgroundExecutor executor,
            final OperationFactory operationFactory, final FileUtils fileUtils, final DatabaseUtils databaseUtils) {
        _settingsService = settingsService;
        _executor = executor;
        _operationFactory = operationFactory;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;

        _cacheDir = MainApplication.getAppContext().getExternalCacheDir();
        _filesDir = MainApplication.getAppContext().getExternalFilesDir(null);

        final Long cachePurgeThreshold = settingsService.getLong("CachePurgeThreshold");
        final Long cachePurgeAmount = settingsService.getLong("CachePurgeAmount");

        //defaults are 750MB and 128MB
        _cachePurgeUpperThreshold = cachePurgeThreshold == null ? 750L * 1024L * 1024L : cachePurgeThreshold;
        // With the defaults the lower threshold is 786,432,000 - 134,217,728 = 652,214,272 bytes
        // (622 MiB). A purge started above the upper mark runs until the total is at or below
        // this.
        _cachePurgeLowerThreshold = _cachePurgeUpperThreshold -
                (cachePurgeAmount == null ? 128L * 1024L * 1024L : cachePurgeAmount);

        // A lower threshold of exactly 0 is accepted; a purge then runs until nothing counted
        // remains or the queue is empty.
        if (_cachePurgeLowerThreshold < 0) {
            throw new IllegalStateException("CachePurgeAmount cannot be " +
                                            "greater than CachePurgeThreshold");
        }

        // Taken before the startup task is queued so no purge can start while sizes and pins are
        // still being restored. It is released at the end of that task.
        addPurgeOperationBlocker(this);

        //starting up purge manager
        _executor.execute(new Runnable() {

            @Override
            public void run() {

                // Each kind is resumed in turn on this one background thread: collections,
                // articles, banners, then shared resources.
                List<FilteredCollection> collections =
                        _databaseUtils.getPurgeInProgressCollections("lastAccessedTime", true);

                if (collections != null) {

                    //this should never happen
                    if (collections.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE,
                                 "Database contained %d collection with purge in progress. This " +
                                 "should not happen.",
                                 collections.size());
                    }

                    //resume purge operation for these collections that had purge in progress
                    for (FilteredCollection collection : collections) {
                        //run synchronously, while the startup blocker still holds back purges
                        AbstractPurgeOperation collectionPurge =
                                _operationFactory.createPurgeOperation(collection);
                        DpsLog.w(DpsLogCategory.FILE_PURGE,
                                 "Purge failed to complete during previous startup. " +
                                 "Continuing purge for collection %s",
                                 collection.getId());
                        collectionPurge.run();
                    }
                }

                List<Article> articles =
                        _databaseUtils.getPurgeInProgressArticles("lastAccessedTime", true);

                if (articles != null) {
                    //this should never happen
                    if (articles.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE,
                                 "Database contained %d articles with purge in progress. This " +
                                 "should not happen.",
                                 articles.size());
                    }

                    //resume purge operation for these articles that had purge in progress
                    for (Article article : articles) {
                        //run synchronously, while the startup blocker still holds back purges
                        AbstractPurgeOperation articlePurge =
                                _operationFactory.createPurgeOperation(article);
                        DpsLog.w(DpsLogCategory.FILE_PURGE,
                                 "Purge failed to complete during previous startup. " +
                                 "Continuing purge for article %s",
                                 article.getId());
                        articlePurge.run();
                    }
                }

                List<DynamicBanner> dynamicBanners =
                        _databaseUtils.getPurgeInProgressDynamicBanners("lastAccessedTime", true);

                if (dynamicBanners != null) {
                    //this should never happen
                    if (dynamicBanners.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE,
                                 "Database contained %d dynamicBanners with purge in progress. This " +
                                 "should not happen.",
                                 dynamicBanners.size());
                    }

                    //resume purge operation for these dynamicBanners that had purge in progress
                    for (DynamicBanner dynamicBanner : dynamicBanners) {
                        //run synchronously, while the startup blocker still holds back purges
                        AbstractPurgeOperation purgeOperation =
                                _operationFactory.createPurgeOperation(dynamicBanner);
                        DpsLog.w(DpsLogCategory.FILE_PURGE,
                                 "Purge failed to complete during previous startup. " +
                                 "Continuing purge for dynamicBanner %s",
                                 dynamicBanner.getId());
                        purgeOperation.run();
                    }
                }

                List<SharedResource> sharedResources =
                        _databaseUtils.getPurgeInProgressSharedResources("lastAccessedTime",
                                                                    true);

                if (sharedResources != null) {
                    //this should never happen
                    if (sharedResources.size() > 1) {
                        DpsLog.e(DpsLogCategory.FILE_PURGE,
                                 "Database contained %d shared resources with purge in progress. This " +
                                 "should not happen.",
                                 sharedResources.size());
                    }

                    //resume purge operation for these shared resources that had purge in progress
                    for (SharedResource sharedResource : sharedResources) {
                        //run synchronously, while the startup blocker still holds back purges
                        AbstractPurgeOperation purgeOperation =
                                _operationFactory.createPurgeOperation(sharedResource);
                        DpsLog.w(DpsLogCategory.FILE_PURGE,
                                 "Purge failed to complete during previous startup. " +
                                 "Continuing purge for shared resource %s",
                                 sharedResource.getId());
                        purgeOperation.run();
                    }
                }

                // Sizes are counted only after the interrupted purges have run, so the totals
                // reflect the disk as those purges left it.
                collections = _databaseUtils.getPurgeableCollections("lastAccessedTime", true);

                if (collections != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE,
                             "Total # downloaded collections at startup = %d",
                             collections.size());

                    //starting up purge manager
                    for (FilteredCollection collection : collections) {
                        // Each call counts and queues the purgeable and may request a purge check,
                        // which stays deferred while the startup blocker is held.
                        updatePurgeableSize(collection);
                    }
                }

                articles = _databaseUtils.getPurgeableArticles("lastAccessedTime", true);

                if (articles != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded articles at startup = %d", articles.size());

                    //starting up purge manager
                    for (Article article : articles) {
                        updatePurgeableSize(article);
                    }
                }

                dynamicBanners = _databaseUtils.getPurgeableDynamicBanners("lastAccessedTime", true);

                if (dynamicBanners != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded dynamicBanners at startup = %d", dynamicBanners.size());

                    //starting up purge manager
                    for (DynamicBanner dynamicBanner : dynamicBanners) {
                        updatePurgeableSize(dynamicBanner);
                    }
                }

                sharedResources = _databaseUtils.getPurgeableSharedResources("lastAccessedTime", true);

                if (sharedResources != null) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE,
                             "Total # downloaded shared resources at startup = %d",
                             sharedResources.size());

                    //starting up purge manager
                    for (SharedResource sharedResource : sharedResources) {
                        updatePurgeableSize(sharedResource);
                    }
                }

                // Pins are re-registered after counting. The first pin on each purgeable recounts
                // it as zero bytes, lowering the total built above.
                collections =
                        _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE,
                                                                "lastAccessedTime",
                                                                null,
                                                                true);

                DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) with non empty pin flags.", collections.size());

                for (FilteredCollection collection : collections) {
                    //re-register pinning purge blockers for pinned collections and their dynamic content
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        // The collection is its own pin blocker. Each dynamic content element in
                        // its chunks is pinned with the collection as blocker, which also pins
                        // that content's shared resources.
                        registerPurgeBlocker(collection, collection, true);
                        DpsLog.d(DpsLogCategory.PINNING, "Re-registering purge blockers for pinned collection %s", collection.getId());

                        List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
                        for (ISignalingPagedChunk chunk : chunks) {
                            List<CollectionElement> collectionElements = chunk.getElementsClone();
                            for (CollectionElement collectionElement : collectionElements) {
                                ContentElement contentElement = collectionElement.getContentElement();
                                if (contentElement instanceof DynamicContent) {
                                    DynamicContent dynamicContent = (DynamicContent) contentElement;
                                    registerPurgeBlocker(dynamicContent,
                                                         collection,
                                                         true);
                                }
                            }
                        }
                    }
                }

                // Removing the startup blocker runs the first purge check against the totals
                // restored above.
                removePurgeOperationBlocker(PurgeManager.this);
            }
        });
    }

    /**
     * Blockers are kept in a set, so adding the same object twice counts once and one remove
     * releases it. While any added object is still present, no purge runs.
     */
    public void addPurgeOperationBlocker(final Object blocker) {

        synchronized (_purgePreventers) {
            _purgePreventers.add(blocker);
            DpsLog.d(DpsLogCategory.FILE_PURGE,
                     "Added a purge Operation blocker. Purge Operations should not be created " +
                     "until all blockers are removed. Blocker: %s, New blocker count: %d",
                     blocker.getClass().getSimpleName(), _purgePreventers.size());
        }
    }

    /**
     * Removing an object that was never added changes nothing. Once the set empties, a pending
     * threshold or disk-full condition starts a purge.
     */
    public void removePurgeOperationBlocker(final Object blocker) {
        synchronized (_purgePreventers) {
            _purgePreventers.remove(blocker);
            DpsLog.d(DpsLogCategory.FILE_PURGE,
                     "Removed a purge Operation blocker. Purge Operations should not be created " +
                     "until all blockers are removed. Blocker: %s, New blocker count: %d",
                     blocker.getClass().getSimpleName(), _purgePreventers.size());
            initiatePurgeCheckIfNeeded();
        }
    }

    /**
     * Forces a purge even below the upper threshold. The purge then drains every unblocked entry,
     * because the flag stays set until the loop ends. The purge is still deferred while operation
     * blockers exist.
     */
    public synchronized void onDiskFullFailure() {
        DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge manager has been notified that the disk is full.");
        _receivedDiskFullFailure.set(true);

        //Initiate a purge check right away
        initiatePurgeCheckIfNeeded();
    }

    /**
     * Called whenever the total or the blockers change. The getAndSet keeps at most one runnable
     * queued between runs.
     */
    private void initiatePurgeCheckIfNeeded() {
        synchronized (_purgePreventers) {
            if (_purgePreventers.isEmpty() &&
                (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get())) {

                if (!_purgeNeeded.getAndSet(true)) {
                    _executor.execute(_purgeRunnable);
                }
            }
        }
    }

    /**
     * Locks on the runnable itself, so only one purge loop runs at a time even if it was queued
     * twice.
     */
    private final Runnable _purgeRunnable = new Runnable() {

        @Override
        public void run() {

            synchronized (this) {
                //FIRST: Make sure that no purge blockers are blocking purge. If so, return so that purge can be
                //re-performed right after everything is unblocked.
                synchronized (_purgePreventers) {
                    if (!_purgePreventers.isEmpty()) {
                        // Clearing the flag here lets the next removePurgeOperationBlocker queue a
                        // fresh run.
                        _purgeNeeded.set(false);
                        return;
                    }
                }

                //SECOND: Clear the pending flag and purge if still over the threshold or the disk is full
                if (_purgeNeeded.getAndSet(false) && (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get())) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE,
                             "Purge started _bytesConsumed=%d _cachePurgeUpperThreshold=%d _cachePurgeLowerThreshold=%d _receivedDiskFullFailure=%b _purgeQueue=%d",
                             _bytesConsumed.get(), _cachePurgeUpperThreshold, _cachePurgeLowerThreshold, _receivedDiskFullFailure.get(), _purgeQueue.size());

                    //loop to free up disk space until we are below the target
                    while ((_bytesConsumed.get() > _cachePurgeLowerThreshold || _receivedDiskFullFailure.get()) && !_purgeQueue.isEmpty()) {
                        PurgeComparable comparable;

                        //poll under the manager lock so it is ordered with blocker registration
                        synchronized (PurgeManager.this) {
                            comparable = _purgeQueue.poll();
                        }

                        if (comparable != null) {
                            try {
                                AbstractPurgeOperation purgeOperation =
                                        _operationFactory.createPurgeOperation(comparable.purgeable);
                                synchronized (PurgeManager.this) {
                                    // Published under the manager lock so a concurrent
                                    // registerPurgeBlocker for the same purgeable can cancel it
                                    // mid-run.
                                    _purgeOperation = purgeOperation;
                                }

                                //a purgeable that got blocked after it was queued is not purged
                                if (!comparable.isPurgeBlocked()) {
                                    _purgeOperation.run();

                                    // Only COMPLETED drops the purgeable from tracking. A failed
                                    // or otherwise ended entry stays tracked but has already left
                                    // the queue.
                                    switch(_purgeOperation.getState()) {
                                        case FAILED:
                                            DpsLog.e(DpsLogCategory.FILE_PURGE,
                                                     _purgeOperation.getThrowable(),
                                                     "Failure while purging %s",
                                                     comparable.purgeable.getId());
                                            break;
                                        case COMPLETED:
                                            // Falls through so completed purges are logged too.
                                            synchronized (PurgeManager.this) {
                                                _purgeablesOnDisk.remove(comparable.purgeable);
                                            }
                                        default:
                                            DpsLog.d(DpsLogCategory.FILE_PURGE,
                                                     "Finished purging %s with " +
                                                     "Operation state %s localStorageId=%s bytesPurged=%d",
                                                     comparable.purgeable.getId(),
                                                     _purgeOperation.getState(),
                                                     comparable.purgeable.getLocalStorageId(),
                                                     _purgeOperation.getBytesPurged());
                                            break;
                                    }

                                    //need to reduce the _bytesConsumed after each iteration of this runnable
                                    //this is to accurately keep track of number of bytes used by the cache dir
                                    if (_bytesConsumed.addAndGet(-_purgeOperation.getBytesPurged()) < 0) {
                                        DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager._purgeRunnable _bytesConsumed < 0, reset it to 0");
                                        _bytesConsumed.set(0);
                                    }
                                } else {
                                    // A blocked entry is dropped from the queue here;
                                    // unregisterPurgeBlocker re-adds it when its last blocker
                                    // goes.
                                    _purgeOperation.cancel();
                                }
                            } finally {
                                // Cleared in finally so a thrown purge does not leave a stale
                                // operation for registerPurgeBlocker to cancel.
                                synchronized (PurgeManager.this) {
                                    _purgeOperation = null;
                                }
                            }
                        }
                    }

                    DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge is completed _bytesConsumed=%d", _bytesConsumed.get());
                    // Cleared only after the loop ends, so one disk-full notice causes at most one
                    // full drain.
                    _receivedDiskFullFailure.set(false);
                }
            }
        }
    };

    /**
     * Adds a purge blocker, which prevents a purgeable from being purged
     * @param purgeable the purgeable
     * @param blocker the purge blocker
     * @param isPinnedBlocker if true then dynamic content's resources will be pinned. Pinned
     *                        resources must be kept on disk indefinitely (i.e. never deleted).
     */
    public synchronized void registerPurgeBlocker(final Purgeable purgeable, final Object blocker, final boolean isPinnedBlocker) {
        PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);

        //if the comparable is not known, then we must create it so that we can track its files on
        //disk and set a blocker on purge for this item.
        if (comparable == null) {
            // A new entry is counted but not queued, since it is about to be blocked.
            comparable = createPurgeComparable(purgeable);
        } else {
            //we have to remove the comparable from the queue, in case this new purge blocker changes the state
            //of the comparable (changes it from being unblocked to blocked)
            _purgeQueue.remove(comparable);
        }

        // The blocker is added only after removal from the queue, because a queued element's
        // ordering must not change while it sits in the PriorityBlockingQueue.
        comparable.addPurgeBlocker(blocker, isPinnedBlocker);
        DpsLog.v(DpsLogCategory.FILE_PURGE, "Registered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
                comparable.getPurgeBlockerByNonPinningCount(), comparable.getPurgeBlockerByPinningCount(), isPinnedBlocker,
                purgeable.getClass().getSimpleName(),
                purgeable.getId(),
                blocker.getClass().getSimpleName());

        //cancel a purge of this purgeable that is currently running
        if (_purgeOperation != null && _purgeOperation.getPurgeable() == purgeable) {
           _purgeOperation.cancel();
        }

        // Only pinning blockers reach shared resources; a non-pinning blocker leaves them
        // purgeable.
        if (purgeable instanceof DynamicContent && isPinnedBlocker) {
            updateSharedResourcePurgeBlockers((DynamicContent) purgeable, comparable);
        }

        //the first pinning blocker stops the purgeable's size from being counted
        if (isPinnedBlocker && comparable.getPurgeBlockerByPinningCount() == 1) {
            // Example: a purgeable counted at 40 MiB recounts to 0 and returns -40 MiB, lowering
            // the total by that much.
            updatePurgeableSize(purgeable);
        }
    }

    /**
     * Removes a purge blocker from a purgeable so that it can be purged
     * @param purgeable the purgeable
     * @param blocker the purge blocker
     *
     * If this is the final purge blocker, then the purgeable will be added
     * to the purge queue and deletion may occur when space is needed
     *
     */
    public synchronized void unregisterPurgeBlocker(final Purgeable purgeable, final Object blocker, final boolean isPinnedBlocker, final boolean allowLastAccessedTimeUpdate) {
        if (_purgeablesOnDisk.get(purgeable) == null) {
            //if the purgeable was not previously registered, then log a warning
            DpsLog.w(DpsLogCategory.FILE_PURGE,
                     "Could not unregister purge blocker %s. No purge blockers " +
                     "previously registered for purgeable %s",
                     blocker,
                     purgeable.getId());
        } else {
            PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);

            //if nothing was removed (because it wasnt contained) then log a warning
            if (comparable == null || !comparable.removePurgeBlocker(blocker, isPinnedBlocker)) {
                DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. This purge " +
                          "blocker was not previously registered for purgeable %s",
                          blocker,
                          purgeable.getId());
            } else {
                DpsLog.v(DpsLogCategory.FILE_PURGE, "Unregistered purge blocker. blockers: %d, pin blockers: %d, isPinnedBlocker: %b, %s: %s, blocker: %s",
                        comparable.getPurgeBlockerByNonPinningCount(), comparable.getPurgeBlockerByPinningCount(), isPinnedBlocker,
                        purgeable.getClass().getSimpleName(),
                        purgeable.getId(),
                        blocker.getClass().getSimpleName());

                // Recomputes shared-resource pins; once the content has no pin blocker left, its
                // shared resources lose theirs.
                if (purgeable instanceof DynamicContent && isPinnedBlocker) {
                    updateSharedResourcePurgeBlockers((DynamicContent) purgeable, comparable);
                }

                //When we remove the last blocker we need to update access time so that the most recently used
                //object is used
                if (allowLastAccessedTimeUpdate && !isPinnedBlocker && !comparable.isPurgeBlockedByNonPinning()) {
                    comparable.updateLastAccessedTime();
                }

                //can only add the purgeable back to the purge queue when this is the last registered purge blocker
                //It must be removable when all purge blockers stop keeping it from being removed.
                if (!comparable.isPurgeBlocked()) {
                    DpsLog.v(DpsLogCategory.FILE_PURGE, "No purge blockers remain. Adding Purgeable back into purge queue %s", purgeable.getId());
                    //add this comparable back to the purge queue
                    _purgeQueue.add(comparable);

                    if (isPinnedBlocker) {
                        // The recount also requests the purge check, since updatePurgeableSize
                        // ends with one.
                        updatePurgeableSize(purgeable);
                    } else {
                        initiatePurgeCheckIfNeeded();
                    }
                } else if (isPinnedBlocker && !comparable.isPurgeBlockedByPinning()) {
                    //the last pin is gone, so the size counts again
                    updatePurgeableSize(purgeable);
                }
            }
        }
    }

    /**
     * Determines if this dynamic content has pinned shared resources that need purge blockers to
     * prevent them from being purged.
     *
     * @param dynamicContent the dynamic content, must not be null
     *
     * While the dynamic content is pinned, its shared resources get pinning purge blockers; shared
     * resources it no longer references have those blockers removed.
     */
    public synchronized void updateSharedResourcePurgeBlockers(final DynamicContent dynamicContent) {

        if (dynamicContent == null) {
            throw new IllegalArgumentException("DynamicContent must not be null");
        }

        PurgeComparable comparable = _purgeablesOnDisk.get(dynamicContent);

        if (comparable == null) {
            comparable = createPurgeComparable(dynamicContent);
        }

        updateSharedResourcePurgeBlockers(dynamicContent, comparable);
    }
    /**
     * Determines if this dynamic content has pinned shared resources that need purge blockers to
     * prevent them from being purged.
     *
     * @param dynamicContent shared resources must be known before calling this method
     * @param purgeComparable dynamic content purge object that maintains pin blockers
     */
    private synchronized void updateSharedResourcePurgeBlockers(final DynamicContent dynamicContent, final PurgeComparable purgeComparable) {

        Collection<DynamicContentSharedResource> dynamicContentSharedResources = null;

        // Uses the downloaded shared-resource objects when present, otherwise the manifest's map.
        // With neither, it returns before touching existing pins.
        if (dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            dynamicContentSharedResources = dynamicContent.getSharedResources();
        } else {
            ManifestJsonDescriptor jsonDescriptor = dynamicContent.getManifestJson();
            if (jsonDescriptor != null) {
                dynamicContentSharedResources = jsonDescriptor.sharedResourcesMap.values();
            }
        }

        List<SharedResource> oldPinnedSharedResources = null;

        if (dynamicContentSharedResources != null) {
            //We only need to grab the old currently active pinned resources if we have
            //current version shared resources to check against
            oldPinnedSharedResources = _pinnedSharedResources.get(dynamicContent);
            if (oldPinnedSharedResources == null) {
                oldPinnedSharedResources = new ArrayList<SharedResource>();
            }
        } else {
            return;
        }

        final List<SharedResource> newPinnedSharedResources = new ArrayList<SharedResource>();

        for (DynamicContentSharedResource dcsr : dynamicContentSharedResources) {

            UnversionedReference<SharedResource> ref = dcsr.getSharedResource();

            // Only the current version is pinned. When it changes, the older version stays in the
            // old list and is released below.
            final SharedResource sharedResource = ref.getCurrent();

            final PurgeComparable sharedResourceComparable = _purgeablesOnDisk.get(sharedResource);

            if (purgeComparable.isPurgeBlockedByPinning()) {
                //a handler already watches this reference if this version is pinned by the content
                final boolean handlerRegistered = sharedResourceComparable != null &&
                        sharedResourceComparable.isPurgeBlockedByPinning(dynamicContent);
                //track it in the new pinned list so that its blocker is kept below
                registerPurgeBlocker(sharedResource, dynamicContent, true);
                newPinnedSharedResources.add(sharedResource);

                //when the version changes, we need to update our purge blockers
                final Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> versionHandler =
                        new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>() {

                    @Override
                    public void onDispatch(final List<PropertyChange<UnversionedReference<SharedResource>>> data) {
                        for (PropertyChange<UnversionedReference<SharedResource>> change : data) {
                            synchronized (PurgeManager.this) {
                                // Only currentVersion changes are acted on; other property changes
                                // are ignored.
                                if ("currentVersion".equals(change.getPropertyName())) {

                                    //if this is no longer a pinned resource, it should no longer
                                    //be watch for new versions.
                                    if (purgeComparable.isPurgeBlockedByPinning()) {
                                        DpsLog.d(DpsLogCategory.FILE_PURGE,
                                                 "Shared resource version changed on \"%s\". Updating shared resources " +
                                                 "for dynamicContent \"%s\"",
                                                 ref.getEntityId(),
                                                 dynamicContent.getId());
                                        // Runs under the manager lock, pinning the new version and
                                        // releasing the one it replaced. A fresh handler is
                                        // registered for the new version.
                                        ref.getChangedSignal().remove(this);
                                        _sharedResourceUpdateHandlers.remove(this);
                                        updateSharedResourcePurgeBlockers(dynamicContent);
                                    } else {
                                        DpsLog.d(DpsLogCategory.FILE_PURGE,
                                                 "Shared resource version changed. However, dynamicContent " +
                                                 "\"%s\" is no longer pinned. We will stop watching for version " +
                                                 "changes on shared resource \"%s\".",
                                                 dynamicContent.getId(),
                                                 ref.getEntityId());
                                        // The handler detaches itself from both the signal and the
                                        // handler set once its content is unpinned.
                                        ref.getChangedSignal().remove(this);
                                        _sharedResourceUpdateHandlers.remove(this);
                                    }
                                }
                            }
                        }
                    }
                };

                if (!handlerRegistered) {
                    _sharedResourceUpdateHandlers.add(versionHandler);
                    ref.getChangedSignal().add(versionHandler);
                }
            } else if (sharedResourceComparable != null && sharedResourceComparable.isPurgeBlockedByPinning(dynamicContent)) {
                //don't update the LastAccessedTime since this is no longer a pinned resource
                //(thus it should be cleaned up on next purge check)
                unregisterPurgeBlocker(sharedResource, dynamicContent, true, false);
                // Dropping it from the old list stops the loop below from unregistering it a
                // second time.
                oldPinnedSharedResources.remove(sharedResource);
            }
        }

        //any resources left over in oldPinned list should have blockers removed
        for (SharedResource sharedResource : oldPinnedSharedResources) {
            // Leftovers are versions the content no longer references as current.
            if (!newPinnedSharedResources.contains(sharedResource)) {
                //don't update the LastAccessedTime since this is no longer a pinned resource
                //(thus it should be cleaned up on next purge check)
                unregisterPurgeBlocker(sharedResource, dynamicContent, true, false);
                DpsLog.d(DpsLogCategory.FILE_PURGE,
                         "Detected that a version of a shared resources is no longer on " +
                         "dynamicContent \"%s\". Removing pinning purge blocker from \"%s\".",
                         dynamicContent.getId(), sharedResource.getId());
            }
        }

        // Replaces the previous list. An unpinned content is stored with an empty list.
        _pinnedSharedResources.put(dynamicContent, newPinnedSharedResources);
    }

    /**
     * This method checks whether a comparable exists for a purgeable and creates it if not, adding
     * it into the purge queue. Otherwise it re-reads the size on disk and updates the total number
     * of bytes consumed.
     * @param purgeable the purgeable
     */
    public synchronized void updatePurgeableSize(final Purgeable purgeable) {

        PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);

        if (comparable == null) {
            //we're seeing this purgeable for the first time, so add it to the purge queue
            comparable = createPurgeComparable(purgeable);
            _purgeQueue.add(comparable);
        } else {
            // Example: a purgeable that grew from 10 MiB to 25 MiB yields a diff of +15 MiB, added
            // to the total.
            long diff = comparable.updateSize();
            if (_bytesConsumed.addAndGet(diff) < 0) {
                DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager.updatePurgeableSize _bytesConsumed < 0, reset it to 0");
                _bytesConsumed.set(0);
            }
        }

        DpsLog.v(DpsLogCategory.FILE_PURGE, "Total bytes consumed by all purgeables %d", _bytesConsumed.get());
        initiatePurgeCheckIfNeeded();
    }

    /**
     * Updates the timestamp when the last time the purgeable was accessed. Updated purgeables will be
     * purged last as they possibly contain more recently accessed data/files
     * @param purgeable the purgeable
     * @param key  modification key used to store the new time on the purgeable
     */
    public void updateLastAccessedTime(final Purgeable purgeable, final ModificationKey key) {
        PurgeComparable comparable;

        synchronized (this) {
            comparable = _purgeablesOnDisk.get(purgeable);

            if (comparable == null) {
                comparable = createPurgeComparable(purgeable);
                _purgeQueue.add(comparable);
            }
        }

        comparable.updateLastAccessedTime(key);
    }

    /**
     * Creates a comparable for a purgeable and stores it in the PurgeManager. It calculates the
     * purgeable size, which is added to the total number of bytes consumed.
     * @param purgeable the purgeable
     * @return Updated PurgeComparable
     */
    private PurgeComparable createPurgeComparable(final Purgeable purgeable) {
        final PurgeComparable comparable = new PurgeComparable(purgeable);
        _purgeablesOnDisk.put(purgeable, comparable);

        //count the bytes of the new purgeable
        _bytesConsumed.addAndGet(comparable.getPurgeableSize());

        return comparable;
    }

    /**
     * Tracking entry for one purgeable. It holds the two blocker sets, the last access time, and
     * the size counted across its directories under the external files and cache dirs.
     */
    private class PurgeComparable implements Comparable<PurgeComparable> {

        private long _sizeInBytes = 0L;

        private final Set<Object> _purgeBlockers = new HashSet<Object>();

        private final Set<Object> _purgePinBlockers = new HashSet<Object>();

        private AtomicLong _lastAccessedTime;

        private final File _fileDir;

        private final File _cacheDir;

        public final Purgeable purgeable;

        /**
         * At most one access-time update runs per entry. A request arriving while one runs is
         * skipped, and each operation stores the time read when it was created.
         */
        private final Runnable _updateTimeOperationRunnable = new Runnable() {

            private final AtomicBoolean _isUpdatingAccessedTime = new AtomicBoolean(false);

            @Override
            public void run() {
                if (!_isUpdatingAccessedTime.getAndSet(true)) {
                    try {

                        final UpdateAccessedTimeOperation op =
                                _operationFactory.createUpdateAccessedTimeOperation(purgeable,
                                                                              _lastAccessedTime.get());

                        op.run();
                    } finally {
                        _isUpdatingAccessedTime.set(false);
                    }
                }
            }
        };

        public PurgeComparable(final Purgeable purgeable) {
            this.purgeable = purgeable;
            _lastAccessedTime = new AtomicLong(purgeable.getLastAccessedTime());

            // Both directories are named by the purgeable's local storage id, and its size is the
            // sum of the two.
            _fileDir = new File(PurgeManager.this._filesDir, purgeable.getLocalStorageId());
            _cacheDir = new File(PurgeManager.this._cacheDir, purgeable.getLocalStorageId());

            //initialize the _sizeInBytes for the first time, so that the PurgeManager is aware of the
            //number of bytes that this purgeable is consuming.
            updateSize();
        }

        /**
         * Persists on the executor, unlike the keyed overload, which writes straight to the
         * purgeable.
         */
        public void updateLastAccessedTime() {
            _lastAccessedTime.set(System.currentTimeMillis());
            _executor.execute(_updateTimeOperationRunnable);
        }

        public void updateLastAccessedTime(ModificationKey key) {
            long lastAccessedTime = System.currentTimeMillis();
            _lastAccessedTime.set(lastAccessedTime);
            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", purgeable.getClass().getSimpleName(),
                    lastAccessedTime, purgeable.getId());
            purgeable.setLastAccessedTime(key, lastAccessedTime);
        }

        /**
         * Either kind of blocker keeps the entry from being purged.
         */
        public synchronized boolean isPurgeBlocked() {
            return !_purgeBlockers.isEmpty() || !_purgePinBlockers.isEmpty();
        }

        public synchronized boolean isPurgeBlockedByPinning() {
            return !_purgePinBlockers.isEmpty();
        }

        public synchronized boolean isPurgeBlockedByNonPinning() {return !_purgeBlockers.isEmpty();}

        public synchronized boolean isPurgeBlockedByPinning(Object blocker) {
            return _purgePinBlockers.contains(blocker);
        }

        public synchronized int getPurgeBlockerByPinningCount() {
            return _purgePinBlockers.size();
        }

        public synchronized int getPurgeBlockerByNonPinningCount() {
            return _purgeBlockers.size();
        }

        /**
         * Pin and non-pin blockers are separate sets, so one object may hold both kinds and each
         * must be removed with the matching flag.
         */
        public synchronized void addPurgeBlocker(final Object blocker, final boolean isPinned) {
            if (isPinned) {
                _purgePinBlockers.add(blocker);
            } else {
                _purgeBlockers.add(blocker);
            }
        }

        /**
         * Returns false if the object was not registered with that kind; the caller logs that.
         */
        public synchronized boolean removePurgeBlocker(final Object blocker, final boolean isPinned) {
            return isPinned ? _purgePinBlockers.remove(blocker) : _purgeBlockers.remove(blocker);
        }

        /**
         * Returns the change since the last read, which the caller adds to the manager's total.
         * Example: a newly pinned entry previously at 30 MiB returns -30 MiB.
         */
        public synchronized long updateSize() {
            final long sizeInBytes;

            //pinned purgeables are never purged, so their size is not counted toward the
            //purge thresholds
            long fileSpace = 0L;
            long cacheSpace = 0L;
            if (_purgePinBlockers.isEmpty()) {
                fileSpace = _fileUtils.getDirectorySize(_fileDir);
                cacheSpace = _fileUtils.getDirectorySize(_cacheDir);
            }

            sizeInBytes = fileSpace + cacheSpace;

            final long diff = sizeInBytes - _sizeInBytes;

            _sizeInBytes = sizeInBytes;

            DpsLog.v(DpsLogCategory.FILE_PURGE, "Updated purgeable sizes. pinned:%b, cache:%d, final:%d, total:%d - %s", !_purgePinBlockers.isEmpty(), cacheSpace, fileSpace,_sizeInBytes, purgeable.getId());

            return diff;
        }

        public long getPurgeableSize() {
            return _sizeInBytes;
        }

        /**
         * The queue head is the least element. Unblocked entries sort before blocked ones, then
         * older access times before newer ones. Example: with times 1000 and 2000, the entry at
         * 1000 is purged first. A null argument compares as -1.
         */
        @Override
        public int compareTo(final PurgeComparable another) {

            int comparison = -1;

            if (another != null) {
                boolean myBlocked = isPurgeBlocked();
                boolean anotherBlocked = another.isPurgeBlocked();

                if (myBlocked && anotherBlocked) {
                    comparison = 0;
                } else if (!myBlocked && anotherBlocked) {
                    comparison = -1;
                } else if (myBlocked && !anotherBlocked) {
                    comparison = 1;
                } else if (this._lastAccessedTime.get() == another._lastAccessedTime.get()) {
                    comparison = 0;
                } else if (this._lastAccessedTime.get() >= another._lastAccessedTime.get()) {
                    comparison = 1;
                }
            }

            return comparison;
        }
    }
}
