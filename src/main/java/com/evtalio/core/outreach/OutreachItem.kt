/*
 * Immutable record of one queued outreach row: recipient, scheduled slot, attempts and message.
 */
package com.evtalio.core.outreach

data class OutreachItem(
    val id: Long,
    val leadKey: String,
    val to: String,
    val scheduledAt: Long,
    val attempts: Int,
    val subject: String = "",
    val body: String = "",
    val aiTailor: Boolean = false,
)
