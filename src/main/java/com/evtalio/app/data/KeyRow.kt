package com.evtalio.app.data

import com.evtalio.core.websearch.ProviderId

/** One provider slot's state. */
data class KeyRow(
    val id: ProviderId,
    val configured: Boolean,
    val status: String,
)
