package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persisté sous forme de liste séparée par des virgules. */
internal fun MutablePreferences.saveLastSources(sources: Set<String>) {
    // {"a","b"} gives "a,b"; an empty set stores an empty string.
    this[SecureStore.KEY_LAST_SOURCES] = sources.joinToString(",")
}
