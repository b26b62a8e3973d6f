package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import com.evtalio.app.data.OutreachSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Sending settings: the SMTP account or the Resend API, plus the daily limit and template.
// Secrets report as present/absent only.
class OutreachSettingsFlow(private val upstream: Flow<Preferences>, private val store: SecureStore) : Flow<OutreachSettings> {
    /**
     * The store is passed along so the collector can build the secret preference keys; each
     * collect gets a new collector.
     */
    override suspend fun collect(collector: FlowCollector<OutreachSettings>) {
        upstream.collect(OutreachSettingsCollector(collector, store))
    }
}
