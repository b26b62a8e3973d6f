package com.evtalio.app.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one Preferences DataStore. It is declared once at top level, because DataStore allows
 * only a single active instance per file while many SecureStore objects are created.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "evtalio_settings")
