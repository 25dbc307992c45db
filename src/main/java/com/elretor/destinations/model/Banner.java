package com.elretor.destinations.model;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.vo.BannerDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

/**
 * A static, non-downloadable card: a thumbnail and what a tap on it does. The delivery service
 * sends the tap action as the URL to open; no URL means the banner does nothing when tapped.
 */
@DatabaseTable
public class Banner extends ContentElement<Banner> {
	@Inject @SuppressWarnings("NullableProblems")  // Dependency Injection
    static PersistenceManager _persistenceManager;

	static Dao<Banner, String> _dao = null;

	public static Dao<Banner, String> getDao() throws SQLException {
		// The DAO is created on first call and reused afterwards; the static persistence manager
		// must already be injected.
		if (null == _dao) {
			_dao = _persistenceManager.createDao(Banner.class, Banner.class.getSimpleName());
		}

		return _dao;
	}

	public final static Object DATABASE_LOCK = new Object();

	public enum TapAction {
		NONE,
		WEB_LINK;

		/**
		 * A non-empty URL is a web link; anything else is no action.
		 */
		static TapAction fromUrl(String url) {
			return (url == null || url.trim().isEmpty()) ? NONE : WEB_LINK;
		}
	}

	@Inject
	EntityDeliveryServiceParser _entityParser;

	@DatabaseField(columnName = "tapAction")
	private TapAction _tapAction = TapAction.NONE;

	@DatabaseField(columnName = "webLinkUrl")
	private String _webLinkUrl = null;

	/**
	 * No-arg constructor used by ORMLite and by the inject adapter's get(), which fills the
	 * injected fields afterwards.
	 */
	Banner() {
	}

	public Banner(BannerDescriptor bannerDescriptor) {
		super(bannerDescriptor);

		_tapAction = TapAction.fromUrl(bannerDescriptor.tapAction);
		_webLinkUrl = _tapAction == TapAction.WEB_LINK ? bannerDescriptor.tapAction.trim() : null;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		try {
			ModelObjectCache cache = (ModelObjectCache) getInternalDao()
					.getObjectCache();
			cache.silentPut(Banner.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e,
					"Failed to add a Banner to the ModelObjectCache");
		}
	}

    @Override
	protected Dao<Banner, String> getInternalDao() throws SQLException {
		return getDao();
	}

    @Override
	public String getType() {
		return "Banner";
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json)
			throws EntityDeliveryServiceParserException {
		return _entityParser.parseBanner(json);
	}

	@Override
	public List<PropertyChange<Banner>> updateWith(ModificationKey key,
			Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		if (!(desc instanceof BannerDescriptor)) {
			throw new IllegalArgumentException(
					"You must provide a BannerDescriptor to update a Banner");
		}

		BannerDescriptor bannerDescriptor = (BannerDescriptor) desc;

		_writeLock.lock();

		List<PropertyChange<Banner>> changeList = new ArrayList<>();

        try {
			// Pass true here; the signal is dispatched once with the banner's own changes.
			changeList = super.updateWith(key, caller, desc, true);

			// A full (non-shell) descriptor always states the tap action; no URL clears it.
			if (!Boolean.TRUE.equals(bannerDescriptor.isShell)) {
				TapAction tapAction = TapAction.fromUrl(bannerDescriptor.tapAction);
				String webLinkUrl = tapAction == TapAction.WEB_LINK ? bannerDescriptor.tapAction.trim() : null;

				if (tapAction != _tapAction) {
					changeList.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, tapAction, caller));
					_tapAction = tapAction;
				}

				if (!Objects.equals(webLinkUrl, _webLinkUrl)) {
					changeList.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, webLinkUrl, caller));
					_webLinkUrl = webLinkUrl;
				}
			}

			if (!changeList.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();

			if (!changeList.isEmpty() && !suppressChangeSignal) {
				_changedSignal.dispatch(changeList);
			}
		}

		return changeList;
	}

	public TapAction getTapAction() {
		_readLock.lock();
		try {
			return _tapAction;
		} finally {
			_readLock.unlock();
		}
	}

	public String getWebLinkUrl() {
		_readLock.lock();
		try {
			return _webLinkUrl;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * A shell banner only knows its name; it cannot be shown until it has been refreshed.
	 */
	public boolean isFunctional() {
		return !isShell();
	}

	@Override
	public String toString() {
		return "[Banner " + getId() + " -- " + hashCode() + "]";
	}
}
