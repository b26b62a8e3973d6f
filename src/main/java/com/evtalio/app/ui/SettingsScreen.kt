/*
 * Builds the settings tab from one SettingsUiState snapshot, copying it into local drafts so that
 * typing leaves stored values alone until a save callback runs. The main form is a single copied
 * state, reseeded only when one of its stored fields changes. The AI key and the server token stay
 * in separate fields that start empty and are never filled from storage. Each provider row keeps
 * its own key draft, and the web-search block keeps its own copy of WebSettings plus text for its
 * two numeric fields. Results come back through the same state: testMessage, keyBusy, keyMessages,
 * usageText and updateMessage.
 */
package com.evtalio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtalio.app.data.KeyRow
import com.evtalio.app.data.WebSettings
import com.evtalio.app.ui.theme.Palette
import com.evtalio.core.websearch.ProviderId

/**
 * "Settings" tab: general and AI drafts form ([onSaveAi] with the typed AI key and server token,
 * blank keeps the stored one), AI key test, search and data provider keys, web search settings,
 * the e-mail outreach section ([outreachContent]) and the update check with the version label.
 */
@Composable
fun SettingsScreen(
    settings: SettingsUiState,
    onSaveAi: (SettingsUiState, String, String) -> Unit,
    onTestAiKey: (String) -> Unit,
    onCheckUpdates: () -> Unit,
    checkingUpdates: Boolean,
    onSaveProviderKey: (ProviderId, String) -> Unit,
    onClearProviderKey: (ProviderId) -> Unit,
    onTestProvider: (ProviderId) -> Unit,
    onSaveWebSettings: (WebSettings) -> Unit,
    outreachSummary: String,
    outreachContent: @Composable () -> Unit,
) {
    // The form is re-seeded when the stored values change (start-up load, save).
    var form by remember(
        settings.mode, settings.serverUrl, settings.overpassUrl, settings.contactEmail,
        settings.aiType, settings.aiBaseUrl, settings.aiModel,
    ) { mutableStateOf(settings) }
    // Kept apart from form so that a stored secret never appears in a field; a reseed of form
    // leaves these as typed.
    var aiKey by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(title = "Settings", subtitle = settings.appVersionLabel)
        // Modifier order matters: weight sizes the area under the fixed header, verticalScroll
        // makes it scroll, and padding comes last, so the padding scrolls with the content.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionLabel("General")
            SegmentedControl(
                options = listOf("standalone" to "On this phone", "server" to "Server"),
                selected = form.mode,
                onSelect = { form = form.copy(mode = it) },
            )
            // The URL and token fields hide in standalone mode, but form keeps serverUrl, and Save
            // still sends it along with the token.
            if (form.mode == "server") {
                AppTextField(value = form.serverUrl, onValueChange = { form = form.copy(serverUrl = it) }, label = "Server URL", placeholder = "https://")
                AppTextField(
                    value = token,
                    onValueChange = { token = it },
                    label = "Server token",
                    secret = true,
                    supporting = "Leave blank to keep the saved token.",
                )
            }
            AppTextField(value = form.overpassUrl, onValueChange = { form = form.copy(overpassUrl = it) }, label = "Overpass URL")
            AppTextField(value = form.contactEmail, onValueChange = { form = form.copy(contactEmail = it) }, label = "Contact e-mail")

            SectionLabel("AI Drafts")
            SegmentedControl(
                options = listOf("gemini" to "Gemini", "openai_compatible" to "OpenAI", "anthropic" to "Anthropic", "custom" to "Custom"),
                selected = form.aiType,
                onSelect = { form = form.copy(aiType = it) },
            )
            AppTextField(value = form.aiBaseUrl, onValueChange = { form = form.copy(aiBaseUrl = it) }, label = "Base URL")
            AppTextField(value = form.aiModel, onValueChange = { form = form.copy(aiModel = it) }, label = "Model")
            AppTextField(
                value = aiKey,
                onValueChange = { aiKey = it },
                label = "AI key",
                secret = true,
                supporting = "Leave blank to keep the saved key.",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sends the whole form, so the general fields are saved along with the AI ones,
                // plus both typed secrets.
                PrimaryButton(text = "Save", onClick = { onSaveAi(form, aiKey, token) })
                // Tests the key exactly as typed, which can be blank; this does not save it.
                SecondaryButton(text = "Test AI key", onClick = { onTestAiKey(aiKey) })
            }
            // Read from settings rather than form: form is only reseeded when one of its listed
            // fields changes, so a new message neither resets the draft nor waits for it.
            if (settings.testMessage.isNotBlank()) {
                Text(settings.testMessage, color = Palette.textSecondary, style = MaterialTheme.typography.bodySmall)
            }

            SectionLabel("Search & Data Providers")
            // keyBusy holds a single provider id, so at most one row at a time shows Working...
            // with its buttons disabled.
            settings.web.rows.forEach { row ->
                ProviderRow(
                    row = row,
                    busy = settings.keyBusy == row.id,
                    message = settings.keyMessages[row.id],
                    onSave = { onSaveProviderKey(row.id, it) },
                    onTest = { onTestProvider(row.id) },
                    onRemove = { onClearProviderKey(row.id) },
                )
            }

            WebSettingsSection(settings.web, onSaveWebSettings)

            SectionLabel("Email Outreach")
            Text(outreachSummary, color = Palette.textSecondary, style = MaterialTheme.typography.bodyMedium)
            outreachContent()

            SectionLabel("Updates")
            Text(settings.appVersionLabel, color = Palette.textSecondary, style = MaterialTheme.typography.bodyMedium)
            SecondaryButton(
                text = if (checkingUpdates) "Checking..." else "Check for updates",
                enabled = !checkingUpdates,
                onClick = onCheckUpdates,
            )
            if (settings.updateMessage.isNotBlank()) {
                Text(settings.updateMessage, color = Palette.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** One provider slot: its status line, a key field and Save / Test / Remove. */
@Composable
private fun ProviderRow(
    row: KeyRow,
    busy: Boolean,
    message: String?,
    onSave: (String) -> Unit,
    onTest: () -> Unit,
    onRemove: () -> Unit,
) {
    // The draft is remembered by position inside the forEach, and keying it on row.id clears it
    // when a different provider lands in that slot.
    var key by remember(row.id) { mutableStateOf("") }
    HairlineCard(contentPadding = 12) {
        Text(row.id.label, color = Palette.textPrimary, style = MaterialTheme.typography.titleSmall)
        Text(
            if (busy) "Working..." else row.status,
            color = if (row.configured) Palette.green else Palette.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        AppTextField(value = key, onValueChange = { key = it }, label = "${row.id.label} key", secret = true)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Blank or whitespace-only input keeps Save disabled. The key is trimmed before
            // saving, and the field is cleared right after the call, whatever the save's outcome.
            GhostButton("Save key", onClick = { onSave(key.trim()); key = "" }, enabled = !busy && key.isNotBlank())
            // Test and Remove need a stored key: until row.configured is true, Test is disabled
            // and Remove is hidden.
            GhostButton("Test", onClick = onTest, enabled = !busy && row.configured)
            if (row.configured) GhostButton("Remove", onClick = onRemove, enabled = !busy, destructive = true)
        }
        if (!message.isNullOrBlank()) {
            Text(message, color = Palette.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Active and fallback provider, Places, Firecrawl, depth, monthly cap and the usage line. */
@Composable
private fun WebSettingsSection(saved: WebSettings, onSave: (WebSettings) -> Unit) {
    // The draft resets whenever a different saved object arrives, including after a save or a
    // change to usageText. The two text fields reset only when their own saved number changes.
    var web by remember(saved) { mutableStateOf(saved) }
    var depth by remember(saved.depth) { mutableStateOf(saved.depth.toString()) }
    var cap by remember(saved.monthlyCap) { mutableStateOf(saved.monthlyCap.toString()) }
    // The first option, "" labelled None, stands for no provider. The rest are the search-capable
    // ProviderId entries by wire id, offered for both active and fallback.
    val search = listOf("" to "None") + ProviderId.entries.filter { it.isSearch }.map { it.wire to it.label }
    SectionLabel("Web search")
    Text("Active provider", color = Palette.textSecondary, style = MaterialTheme.typography.bodySmall)
    SegmentedControl(options = search, selected = web.active, onSelect = { web = web.copy(active = it) })
    Text("Fallback provider", color = Palette.textSecondary, style = MaterialTheme.typography.bodySmall)
    SegmentedControl(options = search, selected = web.fallback, onSelect = { web = web.copy(fallback = it) })
    ToggleRow("Use Google Places", web.usePlaces) { web = web.copy(usePlaces = it) }
    ToggleRow("Use Firecrawl", web.useFirecrawl) { web = web.copy(useFirecrawl = it) }
    // Digits only, at most two, so depth stays within 0 to 99; the monthly cap allows six digits,
    // up to 999,999.
    AppTextField(value = depth, onValueChange = { depth = it.filter(Char::isDigit).take(2) }, label = "Depth")
    AppTextField(
        value = cap,
        onValueChange = { cap = it.filter(Char::isDigit).take(6) },
        label = "Monthly cap (calls)",
        supporting = "0 means no cap.",
    )
    if (saved.usageText.isNotBlank()) {
        Text(saved.usageText, color = Palette.textMuted, style = MaterialTheme.typography.bodySmall)
    }
    SecondaryButton(
        text = "Save web settings",
        onClick = { onSave(web.copy(depth = depth.toIntOrNull() ?: saved.depth, monthlyCap = cap.toIntOrNull() ?: 0)) },
    )
}
