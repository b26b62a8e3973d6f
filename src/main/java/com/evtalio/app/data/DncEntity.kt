/*
 * Room row holding one DNC value, an optional reason and the time it was added.
 */
package com.evtalio.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "dnc")
data class DncEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val value: String,
    val reason: String? = null,
    val addedAt: Long = System.currentTimeMillis(),
)
