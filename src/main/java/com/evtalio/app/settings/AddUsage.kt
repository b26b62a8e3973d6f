package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.evtalio.core.websearch.ProviderId

/**
 * Ajoute le nombre d'appels de chaque [ProviderId] au compteur du mois (clé [SecureStore.monthKey]).
 * Une valeur absente ou illisible compte pour zéro.
 */
internal fun MutablePreferences.addUsage(calls: Map<ProviderId, Int>, store: SecureStore) {
    // An empty map writes nothing; only providers present in it are updated.
    for ((id, n) in calls) {
        val k = store.monthKey(id)
        // Counts are stored as text, so "7" plus 3 calls is written back as "10".
        val current = (this[k]?.toIntOrNull() ?: 0)
        this[k] = (current + n).toString()
    }
}
