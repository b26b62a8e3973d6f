package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ContactEmailCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /**
     * Unlike the other keys here, whitespace-only values also fall back rather than passing
     * through.
     */
    override suspend fun emit(value: Preferences) {
        // A missing or blank stored address falls back to the default one.
        downstream.emit(value[SecureStore.KEY_CONTACT_EMAIL]?.takeIf { !it.isBlank() } ?: "contact@mail.example")
    }
}
