/*
 * Shows an outreach email pitch for one lead in a modal bottom sheet and lets the user edit it
 * before it is queued. PitchEditorSheet fetches a preview through the supplied load callback,
 * copies its draft into local subject and body state, and holds every edit locally until Save
 * passes the current text to onSave. TemplateTextField draws both fields and reports which one
 * gained focus, so PlaceholderChips can splice a token, via withPlaceholder, into the field
 * focused last. The loaded pitch status (sent or scheduled) and the delivery and AI settings
 * decide which controls, warnings and button labels appear, and whether saving is allowed.
 */
package com.evtalio.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.evtalio.app.data.OutreachEntity
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.data.PitchPreview
import com.evtalio.app.ui.theme.Palette
import com.evtalio.core.model.Lead
import com.evtalio.core.outreach.OutreachDraft
import com.evtalio.core.outreach.OutreachTemplates
import com.evtalio.core.outreach.TailorResult
import kotlinx.coroutines.launch

/** One of the editor's two fields, rendered from the field theme. */
@Composable
fun TemplateTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    minLines: Int = 1,
    supporting: String? = null,
    enabled: Boolean = true,
    onFocus: () -> Unit = {},
) {
    // The focus callback fires only when a field gains focus, never when it loses it, so the last
    // focused field stays recorded after focus moves to a chip; a null supporting string passes
    // null so no supporting slot is drawn.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        label = { Text(label) },
        supportingText = supporting?.let { { Text(it) } },
        singleLine = singleLine,
        minLines = minLines,
        shape = fieldShape,
        colors = fieldColors(),
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { if (it.isFocused) onFocus() },
    )
}

/** Splice [name] over the range selected in this field, as a placeholder token. */
fun TextFieldValue.withPlaceholder(name: String): TextFieldValue {
    // Using selection.min and max keeps start no greater than end even when the selection was
    // dragged right to left; the result collapses the selection to the returned caret offset.
    val (text, caret) = OutreachTemplates.insertAt(this.text, selection.min, selection.max, name)
    return TextFieldValue(text, TextRange(caret))
}

/** One chip per known placeholder; tapping one hands its name to [onInsert]. */
@Composable
fun PlaceholderChips(onInsert: (String) -> Unit, enabled: Boolean = true) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each chip shows the token form of the name but hands onInsert the bare name; chips are
        // never shown selected, and while disabled a tap is simply ignored.
        for (name in OutreachTemplates.PLACEHOLDERS) {
            AppFilterChip(
                selected = false,
                label = OutreachTemplates.token(name),
                onClick = { if (enabled) onInsert(name) },
            )
        }
    }
}

/** Bottom sheet for editing the pitch on this lead before it is queued to send. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PitchEditorSheet(
    lead: Lead,
    settings: OutreachSettings,
    aiReady: Boolean,
    load: suspend (Lead) -> PitchPreview?,
    tailor: suspend (Lead, OutreachDraft) -> TailorResult,
    onSave: (Lead, OutreachDraft) -> Unit,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Keyed by lead so editing one lead never bleeds into another.
    var preview by remember(lead.sourceId) { mutableStateOf<PitchPreview?>(null) }
    // Both fields stay empty until the load effect below fills them from the preview draft.
    var subject by remember(lead.sourceId) { mutableStateOf(TextFieldValue("")) }
    var body by remember(lead.sourceId) { mutableStateOf(TextFieldValue("")) }
    // Placeholders go into the field focused last; the body at first.
    var focus by remember(lead.sourceId) { mutableStateOf(TemplateField.Body) }
    var note by remember(lead.sourceId) { mutableStateOf("") }
    // Set while a tailor call runs; it blocks a second tailor request and disables saving in the
    // meantime.
    var busy by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()

    // Restarts, cancelling any running load, when the lead's sourceId changes; if load returns
    // null, preview stays null and the sheet keeps showing the loading text.
    LaunchedEffect(lead.sourceId) {
        val pitch = load(lead)
        preview = pitch
        if (pitch != null) {
            subject = TextFieldValue(pitch.draft.subject)
            body = TextFieldValue(pitch.draft.body)
        }
    }

    val pitch = preview
    // Both flags are false while no pitch is loaded.
    val sent = pitch?.status == OutreachEntity.STATUS_SENT
    // A scheduled email may be edited and re-saved; it is only locked once sent.
    val scheduled = pitch?.status == OutreachEntity.STATUS_SCHEDULED
    // Example: a scheduled pitch with both fields filled can be saved even when settings.ready is
    // false, while an unscheduled one needs ready delivery; a blank subject or body always
    // disables saving.
    val canSave = pitch != null && !sent && subject.text.isNotBlank() &&
        body.text.isNotBlank() && (scheduled || settings.ready)
    // Both fields are checked in one pass, and the resulting list drives the amber warning further
    // down.
    val unknown = OutreachTemplates.unknown(subject.text + "\n" + body.text)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.surface,
        contentColor = Palette.textPrimary,
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = screenPadding)
                .padding(bottom = 16.dp)
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Pitch for ${lead.name}", style = MaterialTheme.typography.titleLarge)
            Text(
                "To " + if (lead.email.isNullOrBlank()) "no email on file" else lead.email,
                style = MaterialTheme.typography.bodyMedium,
                color = Palette.textSecondary,
            )

            // Returning from the Column lambda skips everything below, so no fields or buttons
            // render until a pitch exists.
            if (pitch == null) {
                Text("Loading...", style = MaterialTheme.typography.bodyMedium, color = Palette.textMuted)
                return@Column
            }

            // The order of branches matters: sent wins first, and a scheduled pitch that is not
            // stored falls through to the tailoredAtSend or default message.
            Text(
                when {
                    sent -> "This email was already sent, so it can no longer be changed."
                    // A scheduled lead with a saved draft goes out exactly as stored.
                    scheduled && pitch.stored ->
                        "Queued. Your saved copy below is sent exactly as written."
                    // Tailoring of this draft is deferred to send time, so say so here.
                    pitch.tailoredAtSend ->
                        "Draft from your template. If you queue it without editing, the opening is rewritten with AI when it is sent."
                    else ->
                        "Draft from your template. Edit it, then save to queue it with your changes."
                },
                style = MaterialTheme.typography.bodySmall,
                color = Palette.textMuted,
            )

            TemplateTextField(
                value = subject,
                onValueChange = { subject = it },
                label = "Subject",
                singleLine = true,
                enabled = !sent,
                onFocus = { focus = TemplateField.Subject },
            )

            TemplateTextField(
                value = body,
                onValueChange = { body = it },
                label = "Body",
                minLines = 10,
                enabled = !sent,
                onFocus = { focus = TemplateField.Body },
            )

            // Chips and the opt-out hint disappear once the email is sent, matching the disabled
            // fields.
            if (!sent) {
                PlaceholderChips(
                    onInsert = { name ->
                        if (focus == TemplateField.Subject) subject = subject.withPlaceholder(name)
                        else body = body.withPlaceholder(name)
                    },
                )
                // The hint turns amber when the body lacks this exact opt-out sentence; the check
                // is a literal substring match, so any change in wording or quote marks counts as
                // missing.
                Text(
                    "What you see here is exactly what is sent. Keep the opt-out line at the end so people can ask to stop.",
                    style = MaterialTheme.typography.bodySmall,
                    color = if ("If you'd rather not hear from me, just reply \"stop\" and I won't contact you again." in body.text) Palette.textMuted else Palette.amber,
                )
            }

            // Unknown placeholders still go out as text, so point them out before they do.
            if (unknown.isNotEmpty() && !sent) {
                Text(
                    "Unknown placeholder${if (unknown.size == 1) "" else "s"}: ${unknown.joinToString { OutreachTemplates.token(it) }}. They will be sent as written.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.amber,
                )
            }
            // Holds the latest feedback from Reset or Tailor; it is keyed by lead, so it clears
            // when the lead changes.
            if (note.isNotBlank()) {
                Text(note, style = MaterialTheme.typography.bodySmall, color = Palette.textSecondary)
            }

            if (!sent) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                ) {
                    // Rebuilds the draft from the current settings templates and discards all
                    // edits; the new field values put the caret at the start.
                    GhostButton(
                        "Reset to template",
                        onClick = {
                            val fresh = OutreachTemplates.compose(
                                lead, settings.fromName, settings.subjectTemplate, settings.bodyTemplate,
                            )
                            subject = TextFieldValue(fresh.subject)
                            body = TextFieldValue(fresh.body)
                            note = "Back to your template."
                        },
                    )
                    // The button is shown whenever tailoring is turned on but stays disabled
                    // without an AI key or an offer; the hint below says which one is missing.
                    if (settings.aiTailored) {
                        GhostButton(
                            if (busy) "Tailoring..." else "Tailor with AI",
                            onClick = {
                                scope.launch {
                                    // Whatever the fields hold when tailor returns is replaced by
                                    // the result draft, and the result note is shown beneath.
                                    busy = true
                                    val result = tailor(lead, OutreachDraft(subject.text, body.text))
                                    subject = TextFieldValue(result.draft.subject)
                                    body = TextFieldValue(result.draft.body)
                                    note = result.note
                                    busy = false
                                }
                            },
                            enabled = !busy && aiReady && settings.offer.isNotBlank(),
                        )
                    }
                }

                // A missing AI key is reported ahead of a missing offer, so only one hint appears
                // at a time.
                if (settings.aiTailored && (!aiReady || settings.offer.isBlank())) {
                    Text(
                        if (!aiReady) "Add an AI key in Settings to tailor the opening."
                        else "Paste your offer in Settings > Email Outreach to tailor the opening.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Palette.amber,
                    )
                }
            }

            // Saving queues a future send, which needs a delivery to be configured.
            if (!sent && !scheduled && !settings.ready) {
                // Scheduled pitches skip this prompt because canSave lets them save without ready
                // delivery.
                Text(
                    "Set up SMTP or Resend in Settings first, then save to queue this email.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.amber,
                )
                SecondaryButton(
                    text = "Open Settings",
                    onClick = onOpenSettings,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Both Cancel and Close call onDismiss without saving, so unsaved edits are
                // dropped.
                SecondaryButton(
                    if (sent) "Close" else "Cancel",
                    onDismiss,
                    Modifier.weight(1f),
                )
                if (!sent) {
                    // onSave receives only the plain text of both fields; the label switches to
                    // Save changes when the pitch is already scheduled.
                    PrimaryButton(
                        text = if (scheduled) "Save changes" else "Save & Queue",
                        onClick = {
                            onSave(lead, OutreachDraft(subject.text, body.text))
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp),
                        enabled = canSave && !busy,
                    )
                }
            }
        }
    }
}
