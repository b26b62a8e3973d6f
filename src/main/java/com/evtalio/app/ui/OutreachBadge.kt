package com.evtalio.app.ui

/** Lead-list badge: its label, the pill style it uses, and an optional detail. */
data class OutreachBadge(
    val label: String,
    val kind: PillKind,
    val detail: String = "",
)
