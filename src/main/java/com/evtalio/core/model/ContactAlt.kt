package com.evtalio.core.model

import kotlinx.serialization.Serializable

/**
 * A non-primary contact value of a given [type], with optionally where it came from
 * and when it was retrieved.
 */
@Serializable
data class ContactAlt(
    val type: String,
    val value: String,
    val source: String? = null,
    val retrievedAt: Long? = null,
)
