/*
 * Exercises UpgradeHelper, taken from the application graph, in two areas. upgradeViewer compares
 * the viewer version stored in shared preferences with the running one: with no stored version it
 * marks a tracked install on AnalyticsAppEvents, a private flag reached through reflection, and
 * with an older stored version it records the new version and deletes the uil-images cache in the
 * background. upgradeDatabase is run twice from version 20 to 33 on an in-memory database built
 * with the version-20 tables, to show that repeating the steps changes nothing further. A last
 * test writes a version-20 database file and launches the app over it.
 */
package com.elretor.destinations.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.analytics.AnalyticsAppEvents;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.StandInApp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The viewer upgrade run at each launch and the database upgrade run by ApplicationOpenHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private UpgradeHelper _helper;
    private Field _needsInstall;
    private SharedPreferences _preferences;

    @Before
    public void setUp() throws Exception {
        // The helper comes from the app's graph, so its _appEvents is the instance whose flag the
        // test reads and writes.
        _helper = MainApplication.getApplication().getApplicationGraph().get(UpgradeHelper.class);
        // AnalyticsAppEvents keeps a tracked install until the next activity start.
        _needsInstall = AnalyticsAppEvents.class.getDeclaredField("_needsInstall");
        // The field is private, so it must be made accessible before get and set.
        _needsInstall.setAccessible(true);
        _preferences = MainApplication.getAppContext()
                .getSharedPreferences(UpgradeHelper.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchIsAnInstallAndANewVersionClearsTheOldImageCache() throws Exception {
        File oldImageCache = new File(MainApplication.getAppContext().getCacheDir(), "uil-images");
        File cachedImage = new File(oldImageCache, "a.jpg");
        // mkdirs returns false when the directory already exists, so this also fails if an earlier
        // run left the cache behind.
        assertTrue(oldImageCache.mkdirs() && cachedImage.createNewFile());
        String version = MainApplication.getViewerVersion();

        // Clearing the preferences removes the stored version, which is the case treated as a
        // first launch; commit writes synchronously before the upgrade reads it.
        _preferences.edit().clear().commit();
        // The flag is reset before each call so that each assertion sees only that call's effect.
        _needsInstall.set(_helper._appEvents, false);
        _helper.upgradeViewer();
        assertTrue((Boolean) _needsInstall.get(_helper._appEvents));
        assertEquals(version, _preferences.getString(UpgradeHelper.VIEWER_VERSION_KEY, null));
        // A first launch leaves the old image cache in place.
        assertTrue(cachedImage.exists());

        // Same version again: nothing happens.
        _needsInstall.set(_helper._appEvents, false);
        _helper.upgradeViewer();
        assertFalse((Boolean) _needsInstall.get(_helper._appEvents));

        // An older stored version takes the upgrade path: no install is tracked, the current
        // version is stored, and the old cache is removed.
        _preferences.edit().putString(UpgradeHelper.VIEWER_VERSION_KEY, "0.0.1").commit();
        _helper.upgradeViewer();
        assertFalse((Boolean) _needsInstall.get(_helper._appEvents));
        assertEquals(version, _preferences.getString(UpgradeHelper.VIEWER_VERSION_KEY, null));
        // The deletion is not awaited, so this polls up to 100 times at 50 ms, about 5 seconds,
        // before the final check.
        for (int i = 0; i < 100 && oldImageCache.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(oldImageCache.exists());
    }

    /**
     * Returns the first column of the first row, or null when the query yields no rows; the cursor
     * is closed either way.
     */
    private static String first(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The tables of a version-20 database: untyped ids, no unversionedreference, fewer columns. */
    private static void createVersion20Tables(SQLiteDatabase db) {
        // Ids are plain paths with no type prefix, which the upgrade rewrites.
        db.execSQL("CREATE TABLE `publication` (`id` VARCHAR PRIMARY KEY, `entityId` VARCHAR, `publicationId` VARCHAR, `published` BIGINT)");
        db.execSQL("CREATE TABLE `collection` (`id` VARCHAR PRIMARY KEY, `entityId` VARCHAR, `publicationId` VARCHAR, `layoutId` VARCHAR, `published` BIGINT)");
        db.execSQL("INSERT INTO `publication` VALUES ('/pub', 'urn:pub', 'pub', 1)");
        // Two rows share entityId urn:pub:view:top at versions 1 and 2; the test expects the
        // unversioned reference to point at version 2.
        db.execSQL("INSERT INTO `collection` VALUES ('/view/top;version=1', 'urn:pub:view:top', 'pub', '/layout/grid', 1)");
        db.execSQL("INSERT INTO `collection` VALUES ('/view/top;version=2', 'urn:pub:view:top', 'pub', '/layout/grid', 2)");
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        // LIMIT 0 returns no rows but the cursor still reports the table's column names; the table
        // name goes straight into the SQL, so only fixed names are passed.
        Cursor cursor = db.rawQuery("SELECT * FROM `" + table + "` LIMIT 0", null);
        try {
            return Arrays.asList(cursor.getColumnNames());
        } finally {
            cursor.close();
        }
    }

    @Test
    public void databaseUpgradeRunsEachMissingStepOnceAndAddsTheEntitiesMissingColumns() {
        // A null path makes SQLiteDatabase.create open an in-memory database that disappears on
        // close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        createVersion20Tables(db);
        assertTrue(UpgradeHelper.tableExists(db, "collection"));
        assertFalse(UpgradeHelper.tableExists(db, "unversionedreference"));

        // The second identical call is the point: ids would otherwise gain a doubled prefix and
        // the reference count would grow.
        _helper.upgradeDatabase(db, 20, 33);
        _helper.upgradeDatabase(db, 20, 33);

        // Ids gain a type prefix, so /pub becomes Publication::::/pub, and publicationId changes
        // from pub to the entity id urn:pub.
        assertEquals("Publication::::/pub", first(db, "SELECT `id` FROM `publication`"));
        assertEquals("urn:pub", first(db, "SELECT `publicationId` FROM `publication`"));
        assertEquals("Layout::::/layout/grid", first(db, "SELECT `layoutId` FROM `collection` LIMIT 1"));
        assertEquals("Collection::::/view/top;version=2",
                first(db, "SELECT `currentVersion` FROM `unversionedreference` WHERE `entityId` = 'urn:pub:view:top'"));
        // COUNT(*) comes back through getString, hence the string "2".
        assertEquals("2", first(db, "SELECT COUNT(*) FROM `unversionedreference`"));
        assertTrue(columns(db, "unversionedreference").containsAll(Arrays.asList("tryAutoUpdate", "forceAutoUpdate")));
        assertTrue(columns(db, "publication").contains("topLevelContent"));
        // The steps from 20 to 33 do not create the article table.
        assertFalse(UpgradeHelper.tableExists(db, "article"));
        db.close();
    }

    /** The launcher over a version-20 database upgrades it and shows the top-level view. */
    @Test
    public void launchOverAVersion20DatabaseShowsTheTopLevelCollection() throws Exception {
        Context context = MainApplication.getAppContext();
        File file = context.getDatabasePath("com.elretor.destinations.db");
        // If the app had already created this file, the version-20 database written below would
        // not be the one it opens and upgrades.
        assertFalse("the app opened its database before the launch", file.exists());
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        createVersion20Tables(db);
        // The stored schema version the app's open helper reads, so it starts its upgrade from 20.
        db.setVersion(20);
        db.close();

        // StandInApp keeps its files under the test's temporary folder.
        StandInApp app = new StandInApp(_folder.getRoot());
        try {
            CollectionActivity activity = app.launch();
            assertEquals("top", activity.getFocusCollectionFragment().getCollectionContext().getDisplayedCollection().getName());
        } finally {
            // Stopped in finally so a failed assertion does not leave the app running into the
            // next test.
            app.stop();
        }
    }
}
