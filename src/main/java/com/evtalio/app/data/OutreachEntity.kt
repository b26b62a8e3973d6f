package com.evtalio.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evtalio.core.outreach.OutreachItem

/** A queued outbound email + its current status. */
@Entity(tableName = "outreach")
data class OutreachEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val leadSourceId: String,
    val leadName: String,
    val toEmail: String,
    val status: String = STATUS_SCHEDULED,
    val scheduledAt: Long,
    val sentAt: Long? = null,
    val attempts: Int = 0,
    val lastError: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** Frozen at queue time and sent as stored. */
    val subject: String = "",
    val body: String = "",
    /** Whether this row's copy is to be tailored by the AI copywriter. */
    val aiTailor: Boolean = false,
) {
    /** The send-ready view of a row. */
    fun toItem(): OutreachItem =
        OutreachItem(
            id = id,
            leadKey = leadSourceId,
            to = toEmail,
            scheduledAt = scheduledAt,
            attempts = attempts,
            subject = subject,
            body = body,
            aiTailor = aiTailor,
        )

    /**
     * Stored status values; the DAO queries repeat these strings literally, so a rename must
     * change both.
     */
    companion object {
        const val STATUS_SCHEDULED = "scheduled"
        const val STATUS_SENT = "sent"
        // Failed rows are left out of activeKeys and out of the contacted set in
        // buildEligibilityContext.
        const val STATUS_FAILED = "failed"
    }
}
