/*
 * Turns a source-mode string into a set of source ids and saves that set in the store.
 */
package com.evtalio.app

import com.evtalio.app.settings.SecureStore

internal suspend fun saveLastSources(
    store: SecureStore,
    sourceMode: String,
) {
    // Any mode other than "both" or "web" falls back to osm alone.
    val ids =
        when (sourceMode) {
            "both" -> setOf("osm", "web")
            "web" -> setOf("web")
            else -> setOf("osm")
        }
    store.saveLastSources(ids)
}
