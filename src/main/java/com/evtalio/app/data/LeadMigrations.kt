package com.evtalio.app.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room schema migrations for the lead database. Each step runs its *_SQL statements in order.
 */
object LeadMigrations {

    /** v1 -> v2 statements (lead-source provenance columns). */
    val MIGRATION_1_2_SQL: List<String> = listOf(
        "ALTER TABLE leads ADD COLUMN origin TEXT NOT NULL DEFAULT 'osm'",
        "ALTER TABLE leads ADD COLUMN sourceUrl TEXT",
        "ALTER TABLE leads ADD COLUMN foundVia TEXT",
        "ALTER TABLE leads ADD COLUMN provider TEXT",
        "ALTER TABLE leads ADD COLUMN alternates TEXT"
    )

    /** v1 -> v2 migration: only adds columns, existing leads are kept. */
    val MIGRATION_1_2 = object : Migration(1, 2) {
        // Existing leads are backfilled with origin 'osm' because the NOT NULL column needs a
        // default. The other columns stay NULL.
        override fun migrate(db: SupportSQLiteDatabase) = MIGRATION_1_2_SQL.forEach { db.execSQL(it) }
    }

    /**
     * v2 -> v3 statements (extra discovered contacts: otherPhones/otherEmails + social handles).
     */
    val MIGRATION_2_3_SQL: List<String> = listOf(
        "ALTER TABLE leads ADD COLUMN otherPhones TEXT",
        "ALTER TABLE leads ADD COLUMN otherEmails TEXT",
        "ALTER TABLE leads ADD COLUMN facebook TEXT",
        "ALTER TABLE leads ADD COLUMN instagram TEXT",
        "ALTER TABLE leads ADD COLUMN linkedin TEXT",
        "ALTER TABLE leads ADD COLUMN whatsapp TEXT"
    )

    /** v2 -> v3 migration: keeps existing leads and just adds new columns. */
    val MIGRATION_2_3 = object : Migration(2, 3) {
        // ADD COLUMN fails if the column already exists, so unlike IF NOT EXISTS, these statements
        // cannot be re-run.
        override fun migrate(db: SupportSQLiteDatabase) = MIGRATION_2_3_SQL.forEach { db.execSQL(it) }
    }

    /**
     * v3 -> v4 statements (search de-duplication): run history + fingerprints.
     */
    val MIGRATION_3_4_SQL: List<String> = listOf(
        "CREATE TABLE IF NOT EXISTS `search_history` (`searchKey` TEXT NOT NULL, `runs` INTEGER NOT NULL, `lastRunAt` INTEGER NOT NULL, `lastNewCount` INTEGER NOT NULL, PRIMARY KEY(`searchKey`))",
        "CREATE TABLE IF NOT EXISTS `lead_fingerprints` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `searchKey` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_lead_fingerprints_searchKey_fingerprint` ON `lead_fingerprints` (`searchKey`, `fingerprint`)"
    )

    /** v3 -> v4 migration: adds the two search-dedup tables. Existing leads untouched. */
    val MIGRATION_3_4 = object : Migration(3, 4) {
        // The unique index keeps at most one row per searchKey and fingerprint pair, so a repeated
        // fingerprint for the same search is rejected. Room validates these table and index names
        // against its expected schema.
        override fun migrate(db: SupportSQLiteDatabase) = MIGRATION_3_4_SQL.forEach { db.execSQL(it) }
    }

    /** v4 -> v5 statements (outreach outbox table and its unique index on the lead source id). */
    val MIGRATION_4_5_SQL: List<String> = listOf(
        "CREATE TABLE IF NOT EXISTS `outreach` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "`leadSourceId` TEXT NOT NULL, `leadName` TEXT NOT NULL, `toEmail` TEXT NOT NULL, " +
            "`status` TEXT NOT NULL, `scheduledAt` INTEGER NOT NULL, `sentAt` INTEGER, " +
            "`attempts` INTEGER NOT NULL, `lastError` TEXT, `createdAt` INTEGER NOT NULL)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_outreach_leadSourceId` " +
            "ON `outreach` (`leadSourceId`)"
    )

    /** v4 -> v5 migration: adds the outreach outbox. Existing leads untouched. */
    val MIGRATION_4_5 = object : Migration(4, 5) {
        // The index must be created after its table. It allows only one outreach row per
        // leadSourceId.
        override fun migrate(db: SupportSQLiteDatabase) = MIGRATION_4_5_SQL.forEach { db.execSQL(it) }
    }

    /** v5 -> v6 statements (per-draft subject, body and AI-tailor flag on outreach rows). */
    val MIGRATION_5_6_SQL: List<String> = listOf(
        "ALTER TABLE `outreach` ADD COLUMN `subject` TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE `outreach` ADD COLUMN `body` TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE `outreach` ADD COLUMN `aiTailor` INTEGER NOT NULL DEFAULT 0"
    )

    /** v5 -> v6 migration: adds the per-draft personalization columns. */
    val MIGRATION_5_6 = object : Migration(5, 6) {
        // SQLite only accepts an added NOT NULL column when it has a default, so existing outreach
        // rows get an empty subject and body and aiTailor 0, which is false for a Boolean mapped
        // to INTEGER.
        override fun migrate(db: SupportSQLiteDatabase) = MIGRATION_5_6_SQL.forEach { db.execSQL(it) }
    }
}
