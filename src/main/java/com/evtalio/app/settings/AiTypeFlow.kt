package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class SecureStoreFlow5(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    /**
     * Cold flow: emits one string per upstream Preferences value, with no deduplication of
     * repeats.
     */
    public override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SecureStoreFlow5Collector(collector))
    }
}
