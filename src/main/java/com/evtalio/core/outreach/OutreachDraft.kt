package com.evtalio.core.outreach

/**
 * A drafted cold email: its subject and body.
 */
data class OutreachDraft(
    val subject: String,
    val body: String,
)
