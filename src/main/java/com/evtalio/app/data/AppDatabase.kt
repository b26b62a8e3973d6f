package com.evtalio.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Single local database for the app. [get] hands back one shared instance, created lazily the first
 * time anything asks for it.
 *
 * Migrations are explicit (see [LeadMigrations]).
 */
@Database(
    entities = [LeadEntity::class, DncEntity::class, SearchHistoryEntity::class,
                FingerprintEntity::class, OutreachEntity::class],
    version = 6,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun leads(): LeadDao
    abstract fun dnc(): DncDao
    abstract fun searchHistory(): SearchHistoryDao
    abstract fun outreach(): OutreachDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check inside the lock stops two racing threads from each building an instance.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            // Migrations must chain every step from 1 to 6, or an older install has no path to
            // open.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "evtalio.db",
            ).addMigrations(
                LeadMigrations.MIGRATION_1_2,
                LeadMigrations.MIGRATION_2_3,
                LeadMigrations.MIGRATION_3_4,
                LeadMigrations.MIGRATION_4_5,
                LeadMigrations.MIGRATION_5_6,
            ).build().also { instance = it }
        }
    }
}
