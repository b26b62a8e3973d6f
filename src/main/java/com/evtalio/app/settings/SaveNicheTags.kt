package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

/** Persists the search-tag line for one niche, keyed by the trimmed, lower-cased niche name. */
internal fun MutablePreferences.saveNicheTags(niche: String, tags: String) {
    // " Bakery " and "bakery" share one key; the tags themselves are stored untrimmed.
    this[stringPreferencesKey("niche_tags_" + niche.trim().lowercase())] = tags
}
