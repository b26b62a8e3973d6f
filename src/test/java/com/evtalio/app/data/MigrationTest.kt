/*
 * Builds a schema-1 database file by hand with raw SQL, with a leads table, a dnc table and one
 * lead row, and sets its version to 1. It then opens the file through AppDatabase so the migration
 * chain runs. The test checks that the old row keeps its fields and gets values for columns it
 * never had (origin "osm", status NEW). It also checks that tables from later schemas work: two
 * identical fingerprints are stored once, and an outreach row's aiTailor reads back as false.
 */
package com.evtalio.app.data

import android.database.sqlite.SQLiteDatabase
import com.evtalio.app.testing.AppTestEnv
import com.evtalio.core.model.LeadStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An install from schema 1 opens through the migration chain and keeps its leads. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val context = AppTestEnv.start()

    @Test
    fun version1DatabaseMigratesToCurrentSchema() = runBlocking {
        // Any existing file is deleted so the test always starts from this hand-built schema.
        val file = context.getDatabasePath("evtalio.db").apply { parentFile!!.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE `leads` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sourceId` TEXT NOT NULL, `name` TEXT NOT NULL, `niche` TEXT NOT NULL, `city` TEXT NOT NULL, `area` TEXT, `address` TEXT, `phone` TEXT, `email` TEXT, `website` TEXT, `websiteStatus` TEXT NOT NULL, `phoneSource` TEXT, `emailSource` TEXT, `pitch` TEXT, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `verifiedAt` INTEGER)")
            v1.execSQL("CREATE TABLE `dnc` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `value` TEXT NOT NULL, `reason` TEXT, `addedAt` INTEGER NOT NULL)")
            v1.execSQL("INSERT INTO leads (sourceId, name, niche, city, websiteStatus, status, createdAt) VALUES ('node/1', 'Old Clinic', 'dentist', 'Lahore', 'not_listed', 'new', 5)")
            // This sets SQLite's user_version, which Room reads to choose migrations starting from
            // version 1.
            v1.version = 1
        }

        val db = AppDatabase.get(context)
        // The row was inserted before an origin column existed, so its origin comes from the
        // migration.
        val lead = db.leads().bySourceId("node/1")!!.toLead()
        assertEquals("Old Clinic", lead.name)
        assertEquals("osm", lead.origin)
        assertEquals(LeadStatus.NEW, lead.status)

        // Two identical key and fingerprint pairs are inserted in one call; the read-back below
        // expects a single entry.
        db.searchHistory().addFingerprints(listOf(FingerprintEntity(searchKey = "k", fingerprint = "f"), FingerprintEntity(searchKey = "k", fingerprint = "f")))
        assertEquals(listOf("f"), db.searchHistory().fingerprints("k"))
        db.outreach().insertAll(listOf(OutreachEntity(leadSourceId = "node/1", leadName = "Old Clinic", toEmail = "a@b.example", scheduledAt = 9)))
        // The entity is built without aiTailor, and it reads back as false.
        assertEquals(false, db.outreach().byLead("node/1")!!.aiTailor)
    }
}
