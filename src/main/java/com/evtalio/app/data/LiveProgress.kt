/*
 * Progress snapshot: a message, a found count, and an optional fraction and status.
 */
package com.evtalio.app.data

import com.evtalio.core.search.StepStatus

data class LiveProgress(
    val message: String,
    val found: Int,
    val fraction: Float? = null,
    val status: StepStatus? = null,
)
