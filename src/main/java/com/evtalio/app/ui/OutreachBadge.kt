package com.evtalio.app.ui

/** Lead-list badge: its text, the pill style it uses, and an optional detail. */
data class OutreachBadge(
    val text: String,
    val kind: PillKind,
    val detail: String = "",
)
