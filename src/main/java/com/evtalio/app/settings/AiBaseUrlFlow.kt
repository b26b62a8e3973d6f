package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class SecureStoreFlow6(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    /**
     * Cold flow that collects upstream anew for every collector and emits one value per snapshot.
     */
    public override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SecureStoreFlow6Collector(collector))
    }
}
