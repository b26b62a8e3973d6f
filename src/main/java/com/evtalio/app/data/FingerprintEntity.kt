/*
 * Room row storing a fingerprint seen under a search key.
 */
package com.evtalio.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index lets each searchKey and fingerprint pair be stored only once.
 */
@Entity(
    tableName = "lead_fingerprints",
    indices = [Index("searchKey", "fingerprint", unique = true)],
)
data class FingerprintEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val searchKey: String,
    val fingerprint: String,
    val createdAt: Long = System.currentTimeMillis(),
)
