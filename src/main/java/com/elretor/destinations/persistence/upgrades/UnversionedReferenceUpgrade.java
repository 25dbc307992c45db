/*
 * Adds the unversionedreference table and fills it with one row per distinct entityId of the
 * publication and collection tables. execute creates the table first. upgradeTable then reads each
 * entity's rows, picks the one with the newest published value, and stores its id as both the
 * current and the latest version.
 */
package com.elretor.destinations.persistence.upgrades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elretor.destinations.persistence.UpgradeHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class UnversionedReferenceUpgrade {

  @SuppressWarnings("deprecation")
  public static void execute(SQLiteDatabase db) {

    // Create new UnversionedReference table.

    if (!(db instanceof SQLiteDatabase)) {
      db.execSQL("CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");
    } else {
      SQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");
    }

    // Initialize into "current" state

    upgradeTable(db, "publication");
    // Both tables write into the single unversionedreference table, keyed by entityId alone. Their
    // entityIds are therefore expected not to overlap, since a repeated one makes the INSERT fail
    // on the primary key.
    upgradeTable(db, "collection");
  }

  @SuppressWarnings("deprecation")
  private static void upgradeTable(SQLiteDatabase db, String tableName) {
    if (UpgradeHelper.tableExists(db, tableName)) {

      Cursor entityCursor = null;
      try {
        // The distinct query (first argument true) yields each entityId once, however many version
        // rows share it.
        entityCursor = !(db instanceof SQLiteDatabase)
                ? db.query(true, tableName, new String[]{"entityId"}, null, null, null, null, null, null)
                : SQLiteInstrumentation.query(db, true, tableName, new String[]{"entityId"}, null, null, null, null, null, null);

        while (entityCursor.moveToNext()) {
          String entityId = entityCursor.getString(0);

          Cursor versionCursor = null;
          try {
            // Ordering by published DESC puts the newest version first. moveToFirst needs no
            // check, because the entityId was just read from this same table, so at least one row
            // matches.
            versionCursor =!(db instanceof SQLiteDatabase)
                    ? db.query(false, tableName, new String[]{"id", "published"}, "`entityId` = ?", new String[]{entityId}, null, null, "published DESC", null)
                    : SQLiteInstrumentation.query(db, false, tableName, new String[]{"id", "published"}, "`entityId` = ?", new String[]{entityId}, null, null, "published DESC", null);

            versionCursor.moveToFirst();
            String versionId = versionCursor.getString(0);

            String sql = "INSERT INTO  `unversionedreference` (`entityId`, `currentVersion`, `latestVersion`) VALUES (?, ?, ?);";
            // The same id goes into currentVersion and latestVersion, so every entity starts with
            // both versions agreeing.
            Object[] bindArgs = {entityId, versionId, versionId};
            if (!(db instanceof SQLiteDatabase)) {
              db.execSQL(sql, bindArgs);
            } else {
              SQLiteInstrumentation.execSQL(db, sql, bindArgs);
            }
          } finally {
            // Each per-entity cursor is closed before the next entity is read, so at most two
            // cursors are open at once.
            if (versionCursor != null) {
              versionCursor.close();
            }
          }
        }
      } finally {
        if (entityCursor != null) {
          entityCursor.close();
        }
      }
    }
  }
}
