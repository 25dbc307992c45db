package com.elretor.destinations.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elretor.destinations.ApplicationModule;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.analytics.AnalyticsAppEvents;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.persistence.upgrades.TypedIdsUpgrade;
import com.elretor.destinations.persistence.upgrades.UnversionedReferenceUpgrade;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.SharedPreferencesFactory;
import com.elretor.destinations.utils.StorageUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dagger.Module;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Brings an installed app up to the running version: the viewer (first install or a new version,
 * checked on every launch) and the database (from ApplicationOpenHelper.onUpgrade).
 */
@Singleton
public class UpgradeHelper {

	static final String PREFERENCES_NAME = "UpgradePrefs";

	static final String VIEWER_VERSION_KEY = "viewerVersion";

	// Tables whose ids are "Type::::selfHref" since the typed ids upgrade
	private static final String[] TYPED_ID_TABLES = {
			"publication", "collection", "layout", "cardtemplate", "article", "banner", "sharedresource"};

	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	EntitlementService _entitlementService;

	@Inject
	FileUtils _fileUtils;

	@Inject
	BackgroundExecutor _backgroundExecutor;

	@Inject
	StorageUtils _storageUtils;

	@Inject
	SettingsService _settingsService;

	@Inject
	AnalyticsAppEvents _appEvents;

	@Inject
	public UpgradeHelper() {
	}

	/**
	 * Compares the viewer version stored at the last launch with the running one. A first launch
	 * is tracked as an install; a launch of a different version drops what the previous version
	 * left behind: cached "not entitled" answers and the image cache folders of its image loader.
	 * The running version is stored afterwards.
	 */
	public void upgradeViewer() {
		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String previousVersion = preferences.getString(VIEWER_VERSION_KEY, null);
		String currentVersion = MainApplication.getViewerVersion();

		if (previousVersion == null) {
			DpsLog.i(DpsLogCategory.UPGRADE, "First launch of viewer version %s", currentVersion);
			_appEvents.trackInstall();
		} else if (!previousVersion.equals(currentVersion)) {
			DpsLog.i(DpsLogCategory.UPGRADE, "Viewer upgraded from version %s to %s", previousVersion, currentVersion);
			_entitlementService.clearNonEntitlements();

			final List<File> oldCacheDirectories = _storageUtils.getAndroidUniversalImageLoaderCacheDirectories();
			_backgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					for (File directory : oldCacheDirectories) {
						if (directory.exists()) {
							long size = _fileUtils.recursiveDelete(directory, null);
							DpsLog.d(DpsLogCategory.UPGRADE, "Deleted old image cache %s (%d bytes)", directory, size);
						}
					}
				}
			});
		} else {
			return;
		}

		preferences.edit().putString(VIEWER_VERSION_KEY, currentVersion).apply();
	}

	/**
	 * Runs the database upgrade steps that a database of the old version still needs. Each step
	 * is applied only when the database shows it is missing, so no step ever runs twice: ids
	 * without the "Type::::" prefix need the typed ids upgrade, and a database without the
	 * unversionedreference table needs that table filled from the publications and collections.
	 * Then each entity table gets the columns its entity class declares and the table lacks.
	 * Tables the entities need and the database lacks are created when first used.
	 */
	public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		DpsLog.i(DpsLogCategory.UPGRADE, "Upgrading the database from version %d to %d", oldVersion, newVersion);

		db.beginTransaction();
		try {
			if (hasUntypedIds(db)) {
				DpsLog.i(DpsLogCategory.UPGRADE, "Running the typed ids upgrade");
				TypedIdsUpgrade.execute(db);
			}

			if (!tableExists(db, "unversionedreference")) {
				DpsLog.i(DpsLogCategory.UPGRADE, "Running the unversioned reference upgrade");
				UnversionedReferenceUpgrade.execute(db);
			}

			addMissingColumns(db);
			db.setTransactionSuccessful();
		} catch (java.sql.SQLException e) {
			throw new android.database.SQLException("Failed to read the entity classes' columns", e);
		} finally {
			db.endTransaction();
		}
	}

	public static boolean tableExists(SQLiteDatabase db, String table) {
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {table});
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Adds to each existing table of an entity class (the @DatabaseTable classes among the
	 * application module's static injections) the columns that ORMLite reads from the class's
	 * annotations and the table lacks.
	 */
	private static void addMissingColumns(SQLiteDatabase db) throws java.sql.SQLException {
		ConnectionSource connectionSource = new AndroidConnectionSource(db);
		DatabaseType databaseType = connectionSource.getDatabaseType();
		for (Class<?> entityClass : ApplicationModule.class.getAnnotation(Module.class).staticInjections()) {
			if (!entityClass.isAnnotationPresent(DatabaseTable.class)) {
				continue;
			}
			DatabaseTableConfig<?> config = DatabaseTableConfig.fromClass(connectionSource, entityClass);
			String table = config.getTableName();
			if (!tableExists(db, table)) {
				continue;
			}
			Cursor cursor = db.rawQuery("SELECT * FROM `" + table + "` LIMIT 0", null);
			List<String> columns;
			try {
				columns = Arrays.asList(cursor.getColumnNames());
			} finally {
				cursor.close();
			}
			for (FieldType fieldType : config.getFieldTypes(databaseType)) {
				if (!columns.contains(fieldType.getColumnName())) {
					// A foreign column takes the type of the foreign entity's id
					fieldType.configDaoInformation(connectionSource, entityClass);
					StringBuilder sql = new StringBuilder("ALTER TABLE `").append(table).append("` ADD COLUMN ");
					List<String> unused = new ArrayList<String>();
					databaseType.appendColumnArg(table, sql, fieldType, unused, unused, unused, unused);
					DpsLog.i(DpsLogCategory.UPGRADE, "Adding column %s to %s", fieldType.getColumnName(), table);
					db.execSQL(sql.toString());
				}
			}
		}
	}

	private static boolean hasUntypedIds(SQLiteDatabase db) {
		for (String table : TYPED_ID_TABLES) {
			if (tableExists(db, table)) {
				Cursor cursor = db.rawQuery("SELECT 1 FROM `" + table + "` WHERE `id` NOT LIKE ? LIMIT 1", new String[] {"%::::%"});
				try {
					if (cursor.moveToFirst()) {
						return true;
					}
				} finally {
					cursor.close();
				}
			}
		}
		return false;
	}
}
