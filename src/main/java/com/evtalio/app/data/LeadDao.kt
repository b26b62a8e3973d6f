/*
 * Room queries over the leads table: Flow listings that emit again when the table changes, lookups
 * of a single row, a bulk upsert, an update and deletes, including one that collapses rows sharing
 * a sourceId.
 */
package com.evtalio.app.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface LeadDao {
    /**
     * Keeps leads whose firstSeen is at or after since, with the highest score first and name
     * breaking ties.
     */
    @Query("SELECT * FROM leads WHERE firstSeen >= :since ORDER BY score DESC, name ASC")
    fun observeSince(since: Long): Flow<List<LeadEntity>>

    @Query("SELECT * FROM leads ORDER BY firstSeen DESC")
    fun observeAll(): Flow<List<LeadEntity>>

    /**
     * An empty q matches every row and status 'ALL' skips the status filter, so q "bar" keeps
     * leads whose name or niche contains bar.
     */
    @Query(
        "SELECT * FROM leads WHERE (:q = '' OR name LIKE '%'||:q||'%' OR niche LIKE '%'||:q||'%') " +
            "AND (:status = 'ALL' OR status = :status) " +
            "ORDER BY score DESC, name ASC",
    )
    /**
     * A null q or status matches no rows, because SQL comparisons with NULL are never true.
     */
    fun observeFiltered(q: String?, status: String?): Flow<List<LeadEntity>>

    /**
     * Without ORDER BY, which row comes back when several share the sourceId is not fixed.
     */
    @Query("SELECT * FROM leads WHERE sourceId = :sourceId LIMIT 1")
    suspend fun bySourceId(sourceId: String): LeadEntity?

    @Query("SELECT * FROM leads WHERE id = :id")
    suspend fun get(id: Long): LeadEntity?

    // Keeps the first copy of each sourceId (lowest id), removes the rest.
    // Null and "manual" sourceIds are left alone.
    @Query(
        "DELETE FROM leads WHERE id NOT IN " +
            "(SELECT MIN(id) FROM leads WHERE sourceId IS NOT NULL AND sourceId != 'manual' GROUP BY sourceId) " +
            "AND sourceId IS NOT NULL AND sourceId != 'manual'",
    )
    suspend fun deleteDuplicateSources()

    /**
     * Inserts rows whose primary key is new and updates the rest.
     */
    @Upsert
    suspend fun upsertAll(leads: List<LeadEntity>)

    @Update
    suspend fun update(lead: LeadEntity)

    @Query("DELETE FROM leads WHERE id = :id")
    suspend fun delete(id: Long)

    // Deletes every lead with the given sourceId.
    @Query("DELETE FROM leads WHERE sourceId = :sourceId")
    suspend fun deleteBySourceId(sourceId: String)
}
