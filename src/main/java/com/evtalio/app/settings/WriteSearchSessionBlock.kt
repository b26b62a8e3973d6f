/*
 * Preferences edit block that writes the held search session, encoded as text, under the search
 * session key.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.evtalio.app.data.SearchSessionCodec
import com.evtalio.app.data.SearchSessionState

internal class WriteSearchSessionBlock(private val state: SearchSessionState) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
        // Encoding runs on each invocation, not at construction, so the held state is encoded
        // again every time the block runs.
        mutablePreferences[SecureStore.KEY_SEARCH_SESSION] = SearchSessionCodec.encode(state)
    }
}
