/*
 * Stores one row per search key, with counters that all start at zero.
 */
package com.evtalio.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "search_history")
data class SearchHistoryEntity(
    @PrimaryKey val searchKey: String,
    val runs: Int = 0,
    val lastRunAt: Long = 0,
    val lastNewCount: Int = 0
)
