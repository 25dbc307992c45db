/*
 * Keeps one article's delivery-service metadata as a DynamicContent row, plus layout values taken
 * from the parsed article XML. Articles are created from an ArticleDescriptor, either one parsed
 * from JSON by jsonToDescriptor or one supplied by the caller. Later descriptors are merged in by
 * updateWith, which compares each non-null descriptor field under the write lock and records a
 * PropertyChange for each difference. It then marks the row unpersisted and dispatches the changes
 * after unlocking. Getters read under the read lock. The static DAO is built from the statically
 * injected PersistenceManager, so that injection must happen before any database call.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.LayoutType;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.enums.AccessState;
import com.elretor.destinations.model.joins.ArticleSharedResource;
import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.download.RefreshProductIdsOperation;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import javax.inject.Inject;

/**
 * Persisted DynamicContent kept in its own table; all article database work is serialized on
 * DATABASE_LOCK. The metadata from the delivery service is persisted; the tiles, layout and
 * dimensions come from the parsed article XML and are only held in memory, so a restarted app
 * parses the article again before showing it.
 */
@DatabaseTable
public class Article extends DynamicContent<Article> {
	@Inject @SuppressWarnings("NullableProblems")  // Dependency Injection
    static PersistenceManager _persistenceManager;

	/**
	 * Stays null until getDao is first called, and is then reused by every later call.
	 */
	static Dao<Article, String> _dao = null;

	public static Dao<Article, String> getDao() throws SQLException {
		if (null == _dao) {
			// Needs _persistenceManager set by static injection, and creates the DAO once under
			// the table name "Article".
			_dao = _persistenceManager.createDao(Article.class, Article.class.getSimpleName());
		}

		return _dao;
	}

	/**
	 * Returned from getDatabaseLock, so every Article instance shares this one monitor.
	 */
	public final static Object DATABASE_LOCK = new Object();

	/**
	 * jsonToDescriptor calls this parser, so it must be injected before JSON is parsed.
	 */
	@Inject
	EntityDeliveryServiceParser _entityParser;

	@DatabaseField(columnName = "hideFromBrowsePage")
	private boolean _hideFromBrowsePage = false;

	@DatabaseField(columnName = "isFitToScreen")
	private boolean _isFitToScreen = false;

	@DatabaseField(columnName = "isLegacyFolioFormat")
	private boolean _isLegacyFolioFormat = false;

	@DatabaseField(columnName = "isMigrated")
	private boolean _isMigrated = false;

	@DatabaseField(columnName = "isServedFromPhoneGap")
	private boolean _isServedFromPhoneGap = false;

	@DatabaseField(columnName = "productIdsHref")
	private String _productIdsHref = null;

	/**
	 * LONG_STRING stores the text in a long text column instead of the default width-limited
	 * string column.
	 */
	@DatabaseField(columnName = "articleText", dataType = DataType.LONG_STRING)
	private String _articleText = null;

	// NOTE DO NOT MAKE THESE VALUES PERSISTED!!! They come from the parsed article XML.
	private List<Tile> _tiles = new ArrayList<>();
	private LayoutType _layoutPolicy = null;
	private boolean _isSmoothscrolling = false;
	private Dimension _dimensions = null;
	/**
	 * isParsed combines this flag with the superclass's parsed state; updateWith can only move it
	 * to true.
	 */
	private boolean _articleAndOverlaysXmlParsed = false;

	/**
	 * No-arg constructor used by ORMLite and by the inject adapter's get(), which fills the
	 * injected fields afterwards.
	 */
	Article() {
	}

	/**
	 * Unlike updateWith, this copies the descriptor's values without comparing them, recording
	 * changes or dispatching a signal.
	 */
	public Article(ArticleDescriptor articleDescriptor) {
		super(articleDescriptor);

		// Sideloaded articles are always FREE (set by DynamicContent).
		if (!isSideloaded() && null != articleDescriptor.accessState) {
			_accessState = AccessState.parse(articleDescriptor.accessState);
		}

		_hideFromBrowsePage = PrimitiveUtils.safeAssign(articleDescriptor.hideFromBrowsePage);
		_isFitToScreen = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen);
		_isLegacyFolioFormat = PrimitiveUtils.safeAssign(articleDescriptor.isLegacyFolioFormat);
		_isMigrated = PrimitiveUtils.safeAssign(articleDescriptor.isMigrated);
		_isServedFromPhoneGap = PrimitiveUtils.safeAssign(articleDescriptor.isServedFromPhoneGap);
		_articleText = articleDescriptor.articleText;

		// A null tiles list keeps the initial empty list, so getTiles stays non-null.
		if (null != articleDescriptor.tiles) {
			_tiles = articleDescriptor.tiles;
		}
		_layoutPolicy = articleDescriptor.layoutPolicy;
		_isSmoothscrolling = PrimitiveUtils.safeAssign(articleDescriptor.isSmoothscrolling);
		_dimensions = articleDescriptor.dimensions;
		_articleAndOverlaysXmlParsed = PrimitiveUtils.safeAssign(articleDescriptor.isParsed);

		// Only the "folio" and "productIds" keys are read, and other keys are ignored; a missing
		// key leaves its field at its default.
		if (null != articleDescriptor.links) {
			Map<String, LinkDescriptor> links = articleDescriptor.links;

			if (links.containsKey("folio")) {
				_manifestHref = links.get("folio").href;
			}

			if (links.containsKey("productIds")) {
				_productIdsHref = links.get("productIds").href;
			}
		}
	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		try {
			// The cast requires the DAO's object cache to be a ModelObjectCache. If getDao throws,
			// the failure is only logged and this instance is not put in the cache.
			ModelObjectCache cache = (ModelObjectCache) getInternalDao()
					.getObjectCache();
			cache.silentPut(Article.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e,
					"Failed to add an Article to the ModelObjectCache");
		}
	}

    @Override
	protected Dao<Article, String> getInternalDao() throws SQLException {
		return getDao();
	}

    @Override
	public String getType() {
		return "Article";
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json)
			throws EntityDeliveryServiceParserException {
		return _entityParser.parseArticle(json);
	}

	/**
	 * The manifest alone is not enough: the article and overlays XML must have been parsed too.
	 */
	@Override
	public boolean isParsed() {
		// Both flags are read under one read-lock hold, so a writer cannot change them in between.
		_readLock.lock();
		try {
			return super.isParsed() && _articleAndOverlaysXmlParsed;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Marks the article and overlays XML as parsed (or not), for articles whose parse yields no
	 * descriptor (HTML index content).
	 */
	public void setArticleAndOverlaysXmlParsed(ModificationKey modificationKey, Object source, boolean parsed) {
		// The key is checked before any lock is taken, so a bad key throws without touching state.
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		List<PropertyChange<Article>> changeList = new ArrayList<>();

		_writeLock.lock();
		try {
			// A change is recorded only when the value differs, so a repeated call with the same
			// value dispatches nothing.
			if (_articleAndOverlaysXmlParsed != parsed) {
				changeList.add(new PropertyChange<Article>(this, "articleAndOverlaysXmlParsed",
						_articleAndOverlaysXmlParsed, parsed, source));
				_articleAndOverlaysXmlParsed = parsed;
			}
		} finally {
			_writeLock.unlock();
		}

		if (!changeList.isEmpty()) {
			// Dispatched outside the write lock, as in updateWith.
			_changedSignal.dispatch(changeList);
		}
	}

	@Override
	public List<PropertyChange<Article>> updateWith(ModificationKey key,
			Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		// A descriptor of the wrong type throws before the lock is taken, so no unlock is needed.
		if (!(desc instanceof ArticleDescriptor)) {
			throw new IllegalArgumentException(
					"You must provide an ArticleDescriptor to update an Article");
		}

		ArticleDescriptor articleDescriptor = (ArticleDescriptor) desc;

		_writeLock.lock();

		// Declared before the try so the finally block can read it; it is replaced by the
		// superclass's list inside the try.
		List<PropertyChange<Article>> changeList = new ArrayList<>();

        try {
			// Pass true here. The signals are dispatched once, after the article's own changes.
			changeList = super.updateWith(key, caller, desc, true);

			// Captured before any field here changes, and compared with the updated state by
			// getCalculatedChanges at the end.
			Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();

			// A sideloaded article keeps its access state whatever the descriptor says.
			if (null != articleDescriptor.accessState && !isSideloaded()) {
				AccessState accessState = AccessState.parse(articleDescriptor.accessState);
				if (accessState != _accessState) {
					changeList.add(new PropertyChange<Article>(this, "accessState", _accessState, accessState, caller));
					_accessState = accessState;
				}
			}

			// A null descriptor field means "no news", so a partial descriptor never clears a
			// flag. For example, if hideFromBrowsePage is null and the current value is true, it
			// stays true and nothing is recorded.
			if (null != articleDescriptor.hideFromBrowsePage && _hideFromBrowsePage != articleDescriptor.hideFromBrowsePage) {
				changeList.add(new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage, articleDescriptor.hideFromBrowsePage, caller));
				_hideFromBrowsePage = articleDescriptor.hideFromBrowsePage;
			}

			if (null != articleDescriptor.isFitToScreen && _isFitToScreen != articleDescriptor.isFitToScreen) {
				changeList.add(new PropertyChange<Article>(this, "isFitToScreen", _isFitToScreen, articleDescriptor.isFitToScreen, caller));
				_isFitToScreen = articleDescriptor.isFitToScreen;
			}

			if (null != articleDescriptor.isLegacyFolioFormat && _isLegacyFolioFormat != articleDescriptor.isLegacyFolioFormat) {
				changeList.add(new PropertyChange<Article>(this, "isLegacyFolioFormat", _isLegacyFolioFormat, articleDescriptor.isLegacyFolioFormat, caller));
				_isLegacyFolioFormat = articleDescriptor.isLegacyFolioFormat;
			}

			if (null != articleDescriptor.isMigrated && _isMigrated != articleDescriptor.isMigrated) {
				changeList.add(new PropertyChange<Article>(this, "isMigrated", _isMigrated, articleDescriptor.isMigrated, caller));
				_isMigrated = articleDescriptor.isMigrated;
			}

			if (null != articleDescriptor.isServedFromPhoneGap && _isServedFromPhoneGap != articleDescriptor.isServedFromPhoneGap) {
				changeList.add(new PropertyChange<Article>(this, "isServedFromPhoneGap", _isServedFromPhoneGap, articleDescriptor.isServedFromPhoneGap, caller));
				_isServedFromPhoneGap = articleDescriptor.isServedFromPhoneGap;
			}

			// Compared with equals, so identical text records no change.
			if (null != articleDescriptor.articleText && !articleDescriptor.articleText.equals(_articleText)) {
				changeList.add(new PropertyChange<Article>(this, "articleText", _articleText, articleDescriptor.articleText, caller));
				_articleText = articleDescriptor.articleText;
			}

			if (null != articleDescriptor.links) {
				Map<String, LinkDescriptor> links = articleDescriptor.links;

				if (links.containsKey("folio")) {
					String href = links.get("folio").href;

					// Objects.equals copes with a null on either side. A present link whose href
					// is null therefore clears the stored href, unlike the null-guarded flags.
					if (!Objects.equals(href, _manifestHref)) {
						changeList.add(new PropertyChange<Article>(this, "manifestHref", _manifestHref, href, caller));
						_manifestHref = href;
					}
				}

				if (links.containsKey("productIds")) {
					String href = links.get("productIds").href;

					if (!Objects.equals(href, _productIdsHref)) {
						changeList.add(new PropertyChange<Article>(this, "productIdsHref", _productIdsHref, href, caller));
						_productIdsHref = href;
					}
				}
			}

			// Values from the parsed article XML
			if (null != articleDescriptor.tiles && articleDescriptor.tiles != _tiles) {
				// The guard above compares list references, so a new list with equal contents
				// still records a change and replaces the list.
				changeList.add(new PropertyChange<Article>(this, "tiles", _tiles, articleDescriptor.tiles, caller));
				_tiles = articleDescriptor.tiles;
			}

			// The layout policy is compared by reference.
			if (null != articleDescriptor.layoutPolicy && articleDescriptor.layoutPolicy != _layoutPolicy) {
				changeList.add(new PropertyChange<Article>(this, "layoutPolicy", _layoutPolicy, articleDescriptor.layoutPolicy, caller));
				_layoutPolicy = articleDescriptor.layoutPolicy;
			}

			if (null != articleDescriptor.isSmoothscrolling && _isSmoothscrolling != articleDescriptor.isSmoothscrolling) {
				changeList.add(new PropertyChange<Article>(this, "isSmoothscrolling", _isSmoothscrolling, articleDescriptor.isSmoothscrolling, caller));
				_isSmoothscrolling = articleDescriptor.isSmoothscrolling;
			}

			// Compared with equals, so equal dimensions in a new object record no change.
			if (null != articleDescriptor.dimensions && !articleDescriptor.dimensions.equals(_dimensions)) {
				changeList.add(new PropertyChange<Article>(this, "dimensions", _dimensions, articleDescriptor.dimensions, caller));
				_dimensions = articleDescriptor.dimensions;
			}

			// The parsed flag only moves from false to true here; clearing it takes
			// setArticleAndOverlaysXmlParsed.
			if (PrimitiveUtils.safeAssign(articleDescriptor.isParsed) && !_articleAndOverlaysXmlParsed) {
				changeList.add(new PropertyChange<Article>(this, "articleAndOverlaysXmlParsed", false, true, caller));
				_articleAndOverlaysXmlParsed = true;
			}

			// Appended last, so derived-property changes follow the direct field changes in the
			// dispatched list.
			changeList.addAll(getCalculatedChanges(calculatedPropertyValues,
					caller));

			if (!changeList.isEmpty()) {
				// Any change, including those recorded by the superclass, marks the row as needing
				// to be saved again.
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();

			// Dispatched after unlocking so listeners never run under the write lock.
			if (!changeList.isEmpty() && !suppressChangeSignal) {
				_changedSignal.dispatch(changeList);
			}
		}

		// The list is returned even when the signal is suppressed, so a caller that passed true
		// can dispatch it.
		return changeList;
	}

	/**
	 * Starts a refresh of the article's product ids from its productIds link and returns the
	 * running operation.
	 */
	public RefreshProductIdsOperation refreshProductIds() throws Operation.DoubleStartException {
		// The operation is started on the shared _executor and returned at once. A
		// DoubleStartException thrown by start propagates to the caller.
		RefreshProductIdsOperation operation = _operationFactory.createRefreshProductIdsOperation(this);
		operation.start(_executor);
		return operation;
	}

	/**
	 * Whether this metered article may be shown as a preview: the entitlement service decides,
	 * from the metering state the server reported.
	 */
	public boolean canPreview() {
		// The && short-circuits, so the entitlement service is asked only when the article is
		// METERED.
		return getAccessState() == AccessState.METERED && _entitlementService.canPreviewArticle(this);
	}

	public String getProductIdsHref() {
		_readLock.lock();
		try {
			return _productIdsHref;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean hideFromBrowsePage() {
		_readLock.lock();
		try {
			return _hideFromBrowsePage;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isFitToScreen() {
		_readLock.lock();
		try {
			return _isFitToScreen;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isLegacyFolioFormat() {
		_readLock.lock();
		try {
			return _isLegacyFolioFormat;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isMigrated() {
		_readLock.lock();
		try {
			return _isMigrated;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isServedFromPhoneGap() {
		_readLock.lock();
		try {
			return _isServedFromPhoneGap;
		} finally {
			_readLock.unlock();
		}
	}

	public String getArticleText() {
		_readLock.lock();
		try {
			return _articleText;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Never null; empty until the article XML is parsed.
	 */
	public List<Tile> getTiles() {
		_readLock.lock();
		try {
			// This is a read-only view of the current list object. updateWith swaps in a new list
			// instead of editing this one, so a view taken earlier keeps the old tiles.
			return Collections.unmodifiableList(_tiles);
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getLayoutPolicy() {
		_readLock.lock();
		try {
			return _layoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isSmoothscrolling() {
		_readLock.lock();
		try {
			return _isSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public Dimension getDimensions() {
		_readLock.lock();
		try {
			return _dimensions;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public String toString() {
		return "[Article " + getId() + " -- " + hashCode() + "]";
	}

	@Override
	public List<DynamicContentSharedResource> getSharedResources() {
		synchronized (_haveLoadedSharedResources) {
			// getAndSet makes the query run at most once per instance, even if it fails, and a
			// failed load is not retried. Synchronizing on the flag makes concurrent callers wait
			// until the first load finishes.
			if (!_haveLoadedSharedResources.getAndSet(true)) {
				try {
					// The join table's own lock is held for its DAO query.
					synchronized (ArticleSharedResource.DATABASE_LOCK) {
						_sharedResources.addAll(ArticleSharedResource
								.getDao().queryBuilder().where()
								.eq("dynamicContent", new SelectArg(SqlType.STRING, getId())).query());
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e,
							"Failed to load ArticleSharedResource from Database");
				}
			}
		}

		_readLock.lock();
		try {
			// Returns the shared list itself; the read lock covers only reading the reference.
			return _sharedResources;
		} finally {
			_readLock.unlock();
		}
	}
}
