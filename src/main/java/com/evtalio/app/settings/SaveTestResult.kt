package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

/** Records a connection-test result as "ok|fail", timestamp and the first 120 chars of the message. */
internal fun MutablePreferences.saveTestResult(kind: SecureStore.SecretKind, ok: Boolean, message: String) {
    // One entry per kind, so each new test overwrites the previous result for it.
    this[stringPreferencesKey("test_" + kind.name)] =
        "${if (ok) "ok" else "fail"}|${System.currentTimeMillis()}|${message.take(120)}"
}
