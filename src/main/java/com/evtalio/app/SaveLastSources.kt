package com.evtalio.app

import com.evtalio.app.settings.SecureStore

internal suspend fun saveLastSources(
    store: SecureStore,
    sources: String,
) {
    // Any value besides "both" or "web", including empty, falls back to osm only.
    val ids =
        when (sources) {
            "both" -> setOf("osm", "web")
            "web" -> setOf("web")
            else -> setOf("osm")
        }
    store.saveLastSources(ids)
}
