package com.evtalio.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutreachDao {
    @Query("SELECT * FROM outreach ORDER BY scheduledAt ASC")
    fun observeAll(): Flow<List<OutreachEntity>>

    /**
     * Status literals in these queries must match the constants in OutreachEntity; Room does not
     * check the values.
     */
    @Query("SELECT * FROM outreach WHERE status = 'scheduled' ORDER BY scheduledAt ASC, id ASC")
    suspend fun scheduled(): List<OutreachEntity>

    /** Lead keys of non-failed outreach (scheduled + sent). */
    @Query("SELECT leadSourceId FROM outreach WHERE status != 'failed' AND leadSourceId != ''")
    suspend fun activeKeys(): List<String>

    @Query("SELECT * FROM outreach WHERE id = :id")
    suspend fun get(id: Long): OutreachEntity?

    /** Send times of items sent at/after [since]. */
    @Query("SELECT sentAt FROM outreach WHERE status = 'sent' AND sentAt IS NOT NULL AND sentAt >= :since")
    suspend fun sentSince(since: Long): List<Long>

    /** The outreach item for a lead key (most recent), if any. */
    @Query("SELECT * FROM outreach WHERE leadSourceId = :key ORDER BY id DESC LIMIT 1")
    suspend fun byLead(key: String): OutreachEntity?

    /** A lead's failed or cancelled row is replaced on the unique leadSourceId index. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<OutreachEntity>)

    @Query("UPDATE outreach SET scheduledAt = :at WHERE id = :id")
    suspend fun setSlot(id: Long, at: Long)

    /**
     * Clears lastError so a sent row keeps no error from an earlier attempt.
     */
    @Query("UPDATE outreach SET status = 'sent', sentAt = :at, lastError = NULL WHERE id = :id")
    suspend fun markSent(id: Long, at: Long)

    /**
     * Attempts is written as given, not incremented, so callers pass the new count and the chosen
     * status.
     */
    @Query("UPDATE outreach SET status = :status, attempts = :attempts, lastError = :error WHERE id = :id")
    suspend fun markAttempt(id: Long, attempts: Int, error: String?, status: String)

    /** Marks every still-scheduled item failed; returns the number of rows changed. */
    @Query("UPDATE outreach SET status = 'failed', lastError = 'cancelled by user' WHERE status = 'scheduled'")
    suspend fun cancelScheduled(): Int

    /**
     * Returns the rows changed; zero means no scheduled row has that id.
     */
    @Query(OutreachSql.SET_COPY)
    suspend fun setCopy(id: Long, subject: String, body: String): Int
}
