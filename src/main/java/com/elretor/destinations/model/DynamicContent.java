package com.elretor.destinations.model;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.enums.AccessState;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.model.vo.DynamicContentDescriptor;
import com.elretor.destinations.model.vo.DynamicContentManifestDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.model.vo.ManifestJsonDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.download.ManifestJsonParseOperation;
import com.elretor.destinations.signal.ChangeSignalMessage;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.PrimitiveUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Content element backed by downloadable content: holds its "contentUrl", local storage
 * locations, download state, manifest and shared resources.
 */
public class DynamicContent<T extends DynamicContent> extends ContentElement<T> implements Purgeable {

    /**
     * Lazily defaulted by getTempRoot to the cache directory plus localStorageId, then saved as a
     * serialized File.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;

    // The absolute root directory of the extracted DynamicContent
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    /**
     * Taken from the "contentUrl" link. updateWith replaces it only when the descriptor carries
     * that link, so an absent link keeps the old value.
     */
    @DatabaseField(columnName = "contentHref")
    protected String _contentHref = null;

    @DatabaseField(columnName = "manifestHref")
    protected String _manifestHref = null;

    // Bit mask of the DownloadPart values that have been downloaded
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = DownloadPart.NOTHING.mask;

    /**
     * Sideloaded content is always trusted at construction. updateWith leaves this unchanged when
     * the descriptor value is null.
     */
    @DatabaseField(columnName = "isTrustedContent")
    protected boolean _isTrustedContent = false;

    /**
     * The list instance is final. setSharedResources swaps its contents rather than the list, so
     * anyone holding this list sees the replacement.
     */
    protected final List<DynamicContentSharedResource> _sharedResources = new ArrayList<>();

    // NOTE DO NOT MAKE THIS VALUE PERSISTED!!!
    protected DynamicContentManifestDescriptor _manifest = null;

    // The parsed version of the manifest file prior to turning it into a DynamicContentManifestDescriptor object
    // It is NOT persisted, so it is cleared out whenever the app restarts
    private ManifestJsonDescriptor _manifestJson = null;

    // Named anchor the reader should jump to once the page is loaded
    private final AtomicReference<String> _namedAnchor = new AtomicReference<>(null);
    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime = 0;
    /**
     * Set on the first getRoot or getTempRoot call, so the default path is derived at most once
     * per instance. These flags are not persisted, so every loaded instance checks again.
     */
    private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
    /**
     * Set once setSharedResources has filled _sharedResources.
     */
    protected final AtomicBoolean _haveLoadedSharedResources = new AtomicBoolean(false);

    /**
     * Serializes the lookup-then-create in getOrCreateManifestJsonParseOperation.
     */
    private final Object _operationLock = new Object();

    /**
     * A random UUID is assigned by the descriptor constructor. It names the directory under both
     * root locations, so it must stay stable once persisted.
     */
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId = null;

    /**
     * Only the sideloaded branch of the constructor assigns this (FREE). Otherwise it stays null
     * until loaded from the database.
     */
    @DatabaseField(columnName = "accessState")
    protected AccessState _accessState;

    @DatabaseField(columnName = "adType")
    protected String _adType = null;

    @DatabaseField(columnName = "adCategory")
    protected String _adCategory = null;

    /**
     * Each part is a distinct bit, so parts combine with OR in _downloadFlags. NOTHING is 0, and
     * with all six parts set the mask is 63.
     */
    public enum DownloadPart {
        NOTHING(0),
        DOWNLOAD_INITIATED(1 << 0),
        MANIFEST_XML(1 << 1),
        ARTICLE_AND_OVERLAYS_XML(1 << 2),
        PRE_DOWNLOADED_ASSETS(1 << 3),
        PURGE_IN_PROGRESS(1 << 4),
        SHARED_RESOURCE_OBJECTS(1 << 5);

        public final int mask;
        DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    // ORM
    DynamicContent() {
    }

    /**
     * A fresh local storage id is generated on every call. ORM-loaded instances read theirs from
     * the column instead.
     */
    public DynamicContent(final DynamicContentDescriptor dynamicContentDescriptor) {
        super(dynamicContentDescriptor);

        _localStorageId = UUID.randomUUID().toString();

        // Sideloaded content starts with every bit set (63), which includes DOWNLOAD_INITIATED and
        // PURGE_IN_PROGRESS, so isDownloaded(NOTHING) is false for it.
        if (isSideloaded()) {
            // indicates that we have it all
            for (DownloadPart p : DownloadPart.values()) {
                _downloadFlags = _downloadFlags | p.mask;
            }
            _accessState = AccessState.FREE;
        }
        
        // Kept as given and may be null. In that case getRoot derives a root from the storage id.
        _root = dynamicContentDescriptor.root;
        _adType = dynamicContentDescriptor.adType;
        _adCategory = dynamicContentDescriptor.adCategory;

        // All sideloaded content is trusted content
        _isTrustedContent = isSideloaded() || PrimitiveUtils.safeAssign(dynamicContentDescriptor.isTrustedContent);

        if (dynamicContentDescriptor.links != null) {

            final Map<String, LinkDescriptor> links = dynamicContentDescriptor.links;
            if (links.containsKey("contentUrl")) {
                _contentHref = links.get("contentUrl").href;
            }

        }
    }

    /**
     * Should set up your signals
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        // Must run after injection because it uses _signalFactory. Until it runs,
        // getNamedAnchorChangedSignal returns null.
        _namedAnchorChangedSignal = _signalFactory.createSignal();
    }


    /**
     * True only when every listed part is present. NOTHING matches only an all-zero mask and then
     * returns true at once, skipping any later parts. With a non-zero mask, NOTHING gives false.
     * Example: with flags 6 (MANIFEST_XML|ARTICLE_AND_OVERLAYS_XML), (MANIFEST_XML) is true, but
     * (MANIFEST_XML, PRE_DOWNLOADED_ASSETS) is false.
     */
    public boolean isDownloaded(DownloadPart ... parts) {
        _readLock.lock();
        try {
            // An empty call is rejected rather than treated as vacuously true.
            if (parts.length == 0) {
                throw new IllegalArgumentException("Must specify at least one part");
            }

            for (final DownloadPart part : parts) {
                switch (part) {
                    case NOTHING: {
                        if (_downloadFlags == 0) return true;

                        return false;
                    }
                    case DOWNLOAD_INITIATED:
                    case MANIFEST_XML:
                    case SHARED_RESOURCE_OBJECTS:
                    case ARTICLE_AND_OVERLAYS_XML:
                    case PRE_DOWNLOADED_ASSETS:
                    case PURGE_IN_PROGRESS:
                        if ((_downloadFlags & part.mask) == 0) return false;

                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }
            }

            return true;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Parts are applied left to right. NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS replace
     * the whole mask, while the others add their bit. So (MANIFEST_XML, DOWNLOAD_INITIATED) ends
     * at 1, but (DOWNLOAD_INITIATED, MANIFEST_XML) ends at 3. An empty call changes nothing and
     * does not throw.
     */
    public void setDownloaded(final ModificationKey modificationKey, final Object source, final DownloadPart ... parts) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            final int preUpdate = _downloadFlags;

            for (final DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS: {
                        _downloadFlags = part.mask;

                        break;
                    }
                    case MANIFEST_XML:
                    case SHARED_RESOURCE_OBJECTS:
                    case ARTICLE_AND_OVERLAYS_XML:
                    case PRE_DOWNLOADED_ASSETS: {
                        // Remove the purge bit
                        if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
                            // Any content bit set after a purge starts from zero, so a purge mask
                            // of 16 plus MANIFEST_XML becomes 2, not 18.
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }

                        _downloadFlags = _downloadFlags |  part.mask;
                        
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                }
            }

            // Only a real change marks the entity for saving.
            if (preUpdate != _downloadFlags) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Only the PRE_DOWNLOADED_ASSETS bit counts; earlier parts alone do not make content
     * installed.
     */
    public boolean isInstalled() {
        _readLock.lock();
        try {
            return (_downloadFlags & DownloadPart.PRE_DOWNLOADED_ASSETS.mask) != 0;
        }
        finally {
            _readLock.unlock();
        }
    }

    public File getTempRoot() {
        _readLock.lock();

        try {
            // The lazy default below writes a field while only the read lock is held.
            // Synchronizing on the flag makes concurrent readers take turns through it.
            synchronized (_haveLoadedTempRoot) {
                // We need to set this in case multiple instances are
                // asking for the _root
                if (!_haveLoadedTempRoot.getAndSet(true)) {

                    if (_tempRoot == null) {
                        // Get a top level cache directory for the entire app
                        File cache = MainApplication.getAppContext().getExternalCacheDir();

                        // getExternalCacheDir returns null when external storage is unavailable,
                        // so the internal cache directory is used instead.
                        if (null == cache) {
                            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                            cache = MainApplication.getAppContext().getCacheDir();
                        }

                        // Now use the local storage ID so we can get a directory to put stuff
                        _tempRoot = new File(cache, getLocalStorageId());

                        // The derived path must be saved so later loads reuse the same directory.
                        _persisted.set(false);
                    }
                }

                return _tempRoot;
            }
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the local root directory absolute path
     *
     * If the value for _root is null it will make one based off of the localStorageId
     *
     * @return The absolute root directory of the extracted DynamicContent
     */
    @Override
    public File getRoot() {
        _readLock.lock();

        try {
            // Same pattern as getTempRoot: the read lock alone does not serialize the lazy write,
            // so the flag's monitor is also taken.
            synchronized (_haveLoadedRoot) {
                // We need to set this in case multiple instances are
                // asking for the _root
                if (!_haveLoadedRoot.getAndSet(true)) {

                    // Only the first call derives a default. A root supplied by the descriptor or
                    // loaded from the database is kept.
                    if (_root == null) {
                        // Get the app-specific external files directory
                        final File drive = MainApplication.getAppContext().getExternalFilesDir(null);

                        // Now use the local storage ID so we can get a directory to put stuff
                        _root = new File(drive, getLocalStorageId());

                        _persisted.set(false);
                    }
                }

                return _root;
            }
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getContentHref() {
        _readLock.lock();

        try {
            return _contentHref;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getManifestHref() {
        _readLock.lock();

        try {
            return _manifestHref;
        }
        finally {
            _readLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();

        try {
            return _localStorageId;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getAdType() {
        _readLock.lock();

        try {
            return _adType;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getAdCategory() {
        _readLock.lock();

        try {
            return _adCategory;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Any calculated properties are in this queue so that they can easily be recalculated when any source property is updated
     *
     * @return The current values of the calculated properties.
     * This method is ONLY called while the write lock is held
     */
    protected Queue<Object> getCalculatedPropertyValues() {
        // Subclasses add old values in a fixed order, and getCalculatedChanges must poll them back
        // in that same order.
        final Queue<Object> valueList = new LinkedList<>();

        // No calculated properties in this classes default implementation

        return valueList;
    }

    /**
     * Called after updating, while the write lock is still held.
     *
     * @param oldValues The old values assembled from {@link #getCalculatedPropertyValues()} before the update was applied.
     * @return a list of {@link PropertyChange} for any calculated properties that changed.  If not changed,
     * you don't need to add it to the list.
     */
    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues, final Object source) {
        final List<PropertyChange<T>> changeList = new ArrayList<>();

        // No calculated properties in this classes default implementation

        return changeList;
    }

    /**
     * Base-class changes are gathered with their signal suppressed, so one combined list,
     * including calculated changes, is dispatched once.
     */
    @Override
    public List<PropertyChange<T>> updateWith(final ModificationKey modificationKey, final Object source, final EntityDescriptor entityDescriptor, final boolean suppressChangeSignal) {
        if (!(entityDescriptor instanceof DynamicContentDescriptor)) {
            throw new IllegalArgumentException("You must provide a DynamicContentDescriptor to update a DynamicContent");
        }

        final DynamicContentDescriptor dynamicContentDescriptor = (DynamicContentDescriptor)entityDescriptor;

        _writeLock.lock();

        List<PropertyChange<T>> changeList = new ArrayList<>();

        try {
            // Do NOT signal changes on the ContentElement call since we have calculated properties here
            changeList = super.updateWith(modificationKey, source, entityDescriptor, true);

            final Queue<Object> prevCalculatedValueList = getCalculatedPropertyValues();

            if (dynamicContentDescriptor.links != null) {

                final Map<String, LinkDescriptor> links = dynamicContentDescriptor.links;
                if (links.containsKey("contentUrl")) {
                    final String contentHref = dynamicContentDescriptor.links.get("contentUrl").href;

                    // An equal href produces no change and no save.
                    if (!contentHref.equals(_contentHref)){
                        changeList.add(new PropertyChange(this, "contentHref", _contentHref, contentHref, source));
                        _contentHref = contentHref;
                    }
                }

            }

            // A null descriptor flag means "not given" and leaves the current value.
            if (null != dynamicContentDescriptor.isTrustedContent && _isTrustedContent != dynamicContentDescriptor.isTrustedContent) {
                changeList.add(new PropertyChange(this, "isTrustedContent", _isTrustedContent, dynamicContentDescriptor.isTrustedContent, source));
                _isTrustedContent = PrimitiveUtils.safeAssign(dynamicContentDescriptor.isTrustedContent);
            }

            // Calculate calculated property changes
            changeList.addAll(getCalculatedChanges(prevCalculatedValueList, source));

            // If data changed, now when saving we will write it
            if (!changeList.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();

            // Dispatched after the write lock is released, so listeners run without it held.
            if (!changeList.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changeList);
            }
        }

            return changeList;
        }

    /**
     * Sets the parsed manifest and signals the change if it differs from the current one.
     *
     * @param modificationKey Modification key
     * @param manifest The parsed manifest
     */
    public void setManifest(final ModificationKey modificationKey, final Object source, final DynamicContentManifestDescriptor manifest) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        final List<PropertyChange<T>> changeList = new ArrayList<>();

        _writeLock.lock();
        try {
            // Compared by reference, so an equal but distinct manifest still counts as a change.
            // The manifest is not persisted, so the save flag is not touched.
            if (manifest != _manifest) {
                changeList.add(new PropertyChange(this, "manifest", _manifest, manifest, source));

                _manifest = manifest;
            }
        } finally {
            _writeLock.unlock();
        }

        if (!changeList.isEmpty()) {
            _changedSignal.dispatch(changeList);
        }
    }

    public DynamicContentManifestDescriptor getManifest() {
        _readLock.lock();
        try {
            return _manifest;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * So long as the _manifest variable is non-null, the content is considered parsed
     *
     * @return true if _manifest variable is non-null
     */
    public boolean isParsed() {
        _readLock.lock();
        try {
            return _manifest != null;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Unlike the other setters, this needs no modification key, fires no signal and does not mark
     * the entity for saving.
     */
    public void setManifestJson(ManifestJsonDescriptor manifestJson) {
        _writeLock.lock();

        try {
            _manifestJson = manifestJson;
        } finally {
            _writeLock.unlock();
        }
    }

    public ManifestJsonDescriptor getManifestJson() {
        _readLock.lock();
        try {
            return _manifestJson;
        }
        finally {
            _readLock.unlock();
        }
    }

    public void setSharedResources(final ModificationKey modificationKey, final List<DynamicContentSharedResource> sharedResources) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            // Remove existing mappings
            _sharedResources.clear();
            // The list instance stays the same; only its contents are swapped, under the write
            // lock.
            _sharedResources.addAll(sharedResources);

            _haveLoadedSharedResources.set(true);
        }
        finally {
            _writeLock.unlock();
        }
    }

    /**
     * Must be overridden by subclasses; this implementation always throws.
     *
     * @return The list of shared resources for this DynamicContent
     */
    public List<DynamicContentSharedResource> getSharedResources() {
        throw new IllegalStateException("Method must be overridden by subclass.");

    }

    public boolean isTrusted() {
        _readLock.lock();

        try {
            return _isTrustedContent;
        }
        finally {
            _readLock.unlock();
        }
    }
    
    @Override
    public void setLastAccessedTime(final ModificationKey modificationKey, final long time) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            // Equal times leave the entity unmarked, so no save is triggered.
            if (_lastAccessedTime != time) {
                _lastAccessedTime = time;
                _persisted.set(false);
            }
        }
        finally {
            _writeLock.unlock();
        }
    }
    
    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        }
        finally {
            _readLock.unlock();
        }
    }

    @Inject
    SignalFactory _signalFactory;
    private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

    /**
     * Lets anyone listening know that the named anchor for this {@link DynamicContent} has changed.
     */
    public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
        return _namedAnchorChangedSignal;
    }
    
    public AccessState getAccessState() {
        _readLock.lock();

        try {
            return _accessState;
        }
        finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Signals even when the anchor is unchanged. The entity locks are not used; the
     * AtomicReference alone holds the value.
     */
    public void setNamedAnchor(final String namedAnchor) {
        final String oldNamedAnchor = _namedAnchor.getAndSet(namedAnchor);
        
        _namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<>(oldNamedAnchor, namedAnchor, this));
    }

    /**
     * Whatever named anchor was present at the time will be atomically returned and thereafter reset to null
     * @return The anchor we are supposed to go to - even if it is null - and then the anchor is modified to be null
     */
    public String getAndResetNamedAnchor() {
        return _namedAnchor.getAndSet(null);
    }

    /**
     * Factory method for {@link com.elretor.destinations.operation.download.ManifestJsonParseOperation} - returns the
     * current manifest parse operation if one exists, otherwise creates a new one
     * @param collection Collection we are working in
     * @return Manifest JSON parse operation
     */
    public ManifestJsonParseOperation getOrCreateManifestJsonParseOperation(final CollectionElement collection) {
        // Returns the first ManifestJsonParseOperation among the current operations. A new one is
        // created only when none is found.
        synchronized (_operationLock) {
            // Reuse an existing ManifestJsonParseOperation if one is current
            final Map<String, Operation<?>> currentOps = getCurrentOperations();
            for (final Operation<?> op : currentOps.values()) {
                if (op instanceof ManifestJsonParseOperation) {
                    return (ManifestJsonParseOperation) op;
                }
            }

            return _operationFactory.createManifestJsonParseOperation(collection, this);
        }
    }
}
