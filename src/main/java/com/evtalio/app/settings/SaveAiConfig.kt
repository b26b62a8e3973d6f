package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Enregistre ensemble le type de provider IA, son endpoint et son modèle. */
internal fun MutablePreferences.saveAiConfig(type: String, baseUrl: String, model: String) {
    // Inside one edit block, type, endpoint and model are persisted together.
    this[SecureStore.KEY_AI_TYPE] = type
    this[SecureStore.KEY_AI_BASE] = baseUrl
    this[SecureStore.KEY_AI_MODEL] = model
}
