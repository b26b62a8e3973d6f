package com.evtalio.core.outreach

/** A message ready for the recipient. */
data class OutreachEmail(
    val to: String,
    val subject: String,
    val body: String,
)
