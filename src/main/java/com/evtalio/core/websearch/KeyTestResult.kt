/*
 * Result of a key test: whether it succeeded, with an optional error kind and message.
 */
package com.evtalio.core.websearch

data class KeyTestResult(
    val ok: Boolean,
    val kind: ErrorKind? = null,
    val message: String = "",
)
