package com.evtalio.app.data

/**
 * Result of [autoEnableAfterKeySave]: the web settings to persist plus the
 * source IDs to enable.
 */
data class KeyAutoEnable(
    val web: WebSettings,
    val sources: Set<String>,
)
