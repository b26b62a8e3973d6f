package com.evtalio.app.data

import com.evtalio.core.outreach.OutreachDraft

/** A rendered pitch for one lead, plus the queued email's status (null if none). */
data class PitchPreview(
    val draft: OutreachDraft,
    val status: String?,
    /** Whether a stored row backs this preview. */
    val stored: Boolean,
    val tailoredAtSend: Boolean,
)
