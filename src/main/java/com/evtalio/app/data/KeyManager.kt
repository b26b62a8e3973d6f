package com.evtalio.app.data

import com.evtalio.core.websearch.ErrorKind
import com.evtalio.core.websearch.KeyTestResult
import com.evtalio.core.websearch.ProviderId

/**
 * A search provider with usable access: its slot is active and configured.
 */
fun WebSettings.hasUsableActive(): Boolean =
    active.isNotBlank() && rows.any { it.id.wire == active && it.id.isSearch && it.configured }

/**
 * Why web search isn't usable, or null when it is.
 */
fun WebSettings.webIssue(): String? {
    // Either the active or the fallback slot counts here, unlike hasUsableActive, which checks
    // only active.
    val providerUsable = listOf(active, fallback).any { id ->
        id.isNotBlank() && rows.any { it.id.wire == id && it.id.isSearch && it.configured }
    }
    // An enabled Places key alone is enough; otherwise the message separates a saved but
    // unselected key from no key at all.
    return if (providerUsable || (usePlaces && hasPlacesKey)) null
    else if (hasSearchKey) "A search key is saved but no Active provider is selected. " +
        "Choose one in Settings > Search & Data Providers."
    else "No search provider connected. Add a Serper, Tavily or Brave key in Settings."
}

/**
 * Policy for key entry: after a key save configures a search provider and no
 * usable provider existed before, that provider becomes the Active slot (unless
 * one is already usable) and the "osm" and "web" sources are to be enabled.
 *
 * Returns the adjusted settings to persist plus the source IDs to enable, or
 * null when there's nothing to adjust.
 */
fun autoEnableAfterKeySave(
    before: WebSettings,
    after: WebSettings,
    id: ProviderId,
): KeyAutoEnable? {
    if (!id.isSearch) return null
    // A save that leaves this provider unconfigured changes nothing.
    if (after.rows.none { it.id == id && it.configured }) return null
    // Already had a usable provider: leave every setting alone.
    if (before.hasUsableActive()) return null
    // The saved provider becomes Active and is cleared from fallback, so it never fills both
    // slots.
    val next = if (after.hasUsableActive()) after
        else after.copy(
            active = id.wire,
            fallback = after.fallback.takeIf { it != id.wire }.orEmpty(),
        )
    return KeyAutoEnable(next, setOf("osm", "web"))
}

/**
 * Human-readable status line for a key test result.
 */
fun KeyTestResult.userMessage(): String = when {
    ok -> "Key OK"
    // Checked in order, so ok wins over any kind; other kinds show the result's own message.
    kind == ErrorKind.AUTH -> "Key rejected (401/403)"
    kind == ErrorKind.QUOTA -> "Quota or credits exhausted (402)"
    kind == ErrorKind.RATE -> "Rate limited, retry shortly"
    kind == ErrorKind.NETWORK -> "Network error"
    kind == ErrorKind.SERVER -> "Provider error (5xx), retry later"
    else -> message.takeIf { it.isNotBlank() } ?: "Test failed"
}
