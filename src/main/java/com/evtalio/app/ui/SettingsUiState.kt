package com.evtalio.app.ui

import com.evtalio.app.data.WebSettings
import com.evtalio.core.websearch.ProviderId

/** State of the settings screen. */
data class SettingsUiState(
    val mode: String = "standalone",
    val serverUrl: String = "",
    val overpassUrl: String = "https://overpass-api.de/api/interpreter",
    val contactEmail: String = "",
    val aiType: String = "gemini",
    val aiBaseUrl: String = "https://generativelanguage.googleapis.com/v1beta",
    val aiModel: String = "gemini-3.5-flash-lite",
    /** Status message from the most recent test action. */
    val testMessage: String = "",
    /** Status message from the most recent update check. */
    val updateMessage: String = "",
    /** App version label for display. */
    val appVersionLabel: String = "",
    /** Web-search settings. */
    val web: WebSettings = WebSettings(),
    /** The provider whose key is currently busy, if any. */
    val keyBusy: ProviderId? = null,
    /** Status message per provider. */
    val keyMessages: Map<ProviderId, String> = emptyMap(),
)
