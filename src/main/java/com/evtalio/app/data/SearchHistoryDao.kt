/*
 * Holds the Room queries for search history, with one search_history row per search key and that
 * key's fingerprint strings in lead_fingerprints.
 */
package com.evtalio.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SearchHistoryDao {

    /**
     * Returns null when no row exists for the key.
     */
    @Query("SELECT * FROM search_history WHERE searchKey = :key")
    suspend fun history(key: String): SearchHistoryEntity?

    @Query("SELECT fingerprint FROM lead_fingerprints WHERE searchKey = :key")
    suspend fun fingerprints(key: String): List<String>

    /**
     * REPLACE overwrites the row with the same searchKey, so callers must pass complete counts.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveHistory(row: SearchHistoryEntity)

    /**
     * Rows that conflict with stored ones are skipped without failing the batch.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addFingerprints(rows: List<FingerprintEntity>)
}
