package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class SecureStoreFlow4(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    /**
     * Each collector gets its own upstream collection and one emitted address per Preferences
     * value.
     */
    public override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SecureStoreFlow4Collector(collector))
    }
}
