/*
 * Writes the web-search settings into the preferences, turning booleans and numbers into strings
 * before storing them.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveWebConfig(
    active: String,
    fallback: String,
    usePlaces: Boolean,
    useFirecrawl: Boolean,
    depth: Int,
    cap: Int,
) {
    this[SecureStore.KEY_WEB_ACTIVE] = active
    this[SecureStore.KEY_WEB_FALLBACK] = fallback
    this[SecureStore.KEY_USE_PLACES] = usePlaces.toString()
    this[SecureStore.KEY_USE_FIRECRAWL] = useFirecrawl.toString()
    // Depth is clamped to 1..5 and cap floored at zero, so depth 9 saves "5" and cap -3 saves "0".
    this[SecureStore.KEY_WEB_DEPTH] = depth.coerceIn(1, 5).toString()
    this[SecureStore.KEY_WEB_CAP] = cap.coerceAtLeast(0).toString()
}
