/*
 * Room DAO over the dnc table: a Flow of all rows with the newest addedAt first, a one-off list of
 * values, and an insert that ignores conflicts.
 */
package com.evtalio.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DncDao {

    @Query("SELECT * FROM dnc ORDER BY addedAt DESC")
    fun observeAll(): Flow<List<DncEntity>>

    @Query("SELECT value FROM dnc")
    suspend fun allValues(): List<String>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(row: DncEntity)
}
