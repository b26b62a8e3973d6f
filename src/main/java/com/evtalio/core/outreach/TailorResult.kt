package com.evtalio.core.outreach

/** Result of tailoring: the draft to use, plus whether tailoring actually applied. */
data class TailorResult(val draft: OutreachDraft, val tailored: Boolean, val note: String = "")
