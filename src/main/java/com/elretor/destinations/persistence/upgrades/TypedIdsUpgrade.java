/*
 * Rewrites stored identifiers into a type-prefixed form in one pass. It runs one SQL UPDATE for
 * each table that exists. Reference columns in linking tables and the id column of each entity
 * table get the same prefix for the same entity type. So a value like 'c1' becomes
 * 'Collection::::c1' both in collection.id and in collectionelement.collectionId, and the two
 * still match. The publicationId columns of entity tables get the 'urn:' prefix instead.
 */
package com.elretor.destinations.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import com.elretor.destinations.persistence.UpgradeHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class TypedIdsUpgrade {

  /**
   * Each UPDATE prepends a literal with SQLite's || operator, so the method must run only once per
   * database; a second run would give 'Layout::::Layout::::7'. A NULL column stays NULL, because
   * concatenating with NULL yields NULL. Tables that UpgradeHelper.tableExists does not report are
   * skipped without error.
   */
  @SuppressWarnings("deprecation")
  public static void execute(SQLiteDatabase db) {

    // Reference Fields
    if (UpgradeHelper.tableExists(db, "collection")) {
      // Both branches run the identical statement; the instanceof test only decides whether it
      // goes through the SQLiteInstrumentation wrapper or straight to db.
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
      }
    }

    // Both reference columns are rewritten in one statement, so collectionId 'c1' and
    // cardTemplateId 't9' become 'Collection::::c1' and 'CardTemplate::::t9'.
    if (UpgradeHelper.tableExists(db, "collectionelement")) {
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
      }
    }

    if (UpgradeHelper.tableExists(db, "layoutcardtemplate")) {
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
      }
    }

    if (UpgradeHelper.tableExists(db, "pagedchunk")) {
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
      }
    }

    // Tile points at articles, so it takes the same 'Article::::' prefix that the article table's
    // id receives further down, and the values stay equal after both updates.
    if (UpgradeHelper.tableExists(db, "tile")) {
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
      }
    }

    // These columns are named article and sharedResource rather than ending in Id. They still take
    // the Article and SharedResource prefixes that the article and sharedresource ids receive
    // below.
    if (UpgradeHelper.tableExists(db, "articlesharedresource")) {
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
      }
    }

    // Entity Fields
    if (UpgradeHelper.tableExists(db, "publication")) {
      // In entity tables the id gets the type prefix while publicationId gets 'urn:'. For example,
      // id 'p1' with publicationId 'abc' becomes 'Publication::::p1' and 'urn:abc'.
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      }
    }

    // The collection table was already updated above for layoutId. This second statement touches
    // only id and publicationId, so the two updates don't overlap and their order does not matter.
    if (UpgradeHelper.tableExists(db, "collection")) {
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      }
    }

    if (UpgradeHelper.tableExists(db, "layout")) {
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      }
    }

    if (UpgradeHelper.tableExists(db, "cardtemplate")) {
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      }
    }

    if (UpgradeHelper.tableExists(db, "article")) {
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      }
    }

    if (UpgradeHelper.tableExists(db, "banner")) {
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      }
    }

    if (UpgradeHelper.tableExists(db, "sharedresource")) {
      if (!(db instanceof SQLiteDatabase)) {
        db.execSQL("UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      } else {
        SQLiteInstrumentation.execSQL(db, "UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
      }
    }
  }
}
