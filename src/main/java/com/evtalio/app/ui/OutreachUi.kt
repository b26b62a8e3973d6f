/*
 * Builds the Compose UI for email outreach: a settings form for the sending account, daily limit,
 * sending window, template and message mode; a one-line settings summary; a confirmation sheet
 * shown before queueing; and a card that shows one composed email. The form keeps every field in
 * remembered local state seeded from the saved settings. On each recomposition it assembles a
 * candidate OutreachSettings from those fields, validates it, and hands it, together with the raw
 * typed secrets, to the save or test callback. The sheet loads a schedule preview through a
 * suspend callback once the settings are ready, and enables queueing only after that preview has
 * arrived. Both the form and the sheet show composed drafts through SampleEmail.
 */
package com.evtalio.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.data.QueuePreview
import com.evtalio.app.ui.theme.Palette
import com.evtalio.core.model.Lead
import com.evtalio.core.outreach.DailyLimit
import com.evtalio.core.outreach.OutreachDraft
import com.evtalio.core.outreach.OutreachPlanner
import com.evtalio.core.outreach.OutreachTemplates

/** Sample prospect used for the live sample email. */
private val SAMPLE_LEAD = Lead(sourceId = "sample", name = "Smile Dental", niche = "dentist", city = "Lahore")

/**
 * Renders the settings form without persisting anything itself: edits live in remembered locals,
 * and only Save and Send Test pass the assembled candidate outward. The caller must pass updated
 * saved values back in for fields to re-seed. busy disables both buttons and relabels the test
 * button, and message appears below them when it is not blank.
 */
@Composable
internal fun OutreachSettingsContent(
    saved: OutreachSettings,
    message: String,
    busy: Boolean,
    onSave: (OutreachSettings, smtpPassword: String?, resendKey: String?) -> Unit,
    /** Sends a test e-mail with the current form state, including typed-but-unsaved secrets. */
    onTest: (OutreachSettings, smtpPassword: String?, resendKey: String?) -> Unit,
    onRemoveSecret: (resend: Boolean) -> Unit,
    /** True when an AI key is already saved for the AI-drafting feature (Settings > AI Drafts). */
    aiReady: Boolean = false
) {
    // Field state is seeded from the saved settings and re-seeded whenever the
    // matching saved value changes.
    var provider by remember(saved.provider) { mutableStateOf(saved.provider) }
    var host by remember(saved.smtpHost) { mutableStateOf(saved.smtpHost) }
    // Port is kept as text so the field can hold empty or partial input. It is parsed into
    // portNumber below.
    var port by remember(saved.smtpPort) { mutableStateOf(saved.smtpPort.toString()) }
    var smtpUser by remember(saved.smtpUser) { mutableStateOf(saved.smtpUser) }
    var fromName by remember(saved.smtpFromName) { mutableStateOf(saved.smtpFromName) }
    var smtpFrom by remember(saved.smtpFromEmail) { mutableStateOf(saved.smtpFromEmail) }
    var resendFrom by remember(saved.resendFromEmail) { mutableStateOf(saved.resendFromEmail) }
    // Holds the per-day count itself, which the Daily limit chips compare against
    // DailyLimit.perDay.
    var dailyLimit by remember(saved.dailyLimit) { mutableStateOf(saved.dailyLimit) }
    var windowStart by remember(saved.windowStart) { mutableStateOf(saved.windowStart) }
    var windowEnd by remember(saved.windowEnd) { mutableStateOf(saved.windowEnd) }
    // Secrets are never pre-filled; blank means "keep the stored value".
    var smtpPassword by remember(saved.smtpPasswordSet) { mutableStateOf("") }
    var resendKey by remember(saved.resendKeySet) { mutableStateOf("") }
    // Cursor-aware: each field holds the user's selection so template chips insert at
    // the cursor rather than appending, and remember keeps it across recomposition.
    var subject by remember(saved.subjectTemplate) {
        mutableStateOf(TextFieldValue(saved.subjectTemplate))
    }
    var body by remember(saved.bodyTemplate) { mutableStateOf(TextFieldValue(saved.bodyTemplate)) }
    // AI-tailored mode and the offer it is written from.
    var aiTailored by remember(saved.aiTailored) { mutableStateOf(saved.aiTailored) }
    var offer by remember(saved.offer) { mutableStateOf(saved.offer) }
    // Which template field placeholder chips target. Tapping a field moves focus there.
    var activeField by remember { mutableStateOf(TemplateField.Body) }

    // Null when the field is empty, because the field filter below already strips non-digits. A
    // null port falls back to 587 in the candidate.
    val portNumber = port.trim().toIntOrNull()
    val timesValid = OutreachSettings.isValidTime(windowStart) &&
        OutreachSettings.isValidTime(windowEnd)
    // The && short-circuits, so parseTime only runs once both times passed isValidTime. isAfter is
    // strict, so an equal pair such as 09:00 to 09:00, or a window that crosses midnight such as
    // 22:00 to 06:00, is not ordered and disables Save.
    val timesAreOrdered = timesValid &&
        OutreachSettings.parseTime(windowEnd)!!.isAfter(OutreachSettings.parseTime(windowStart)!!)
    // The candidate settings built from the form, even when that form is invalid.
    // Save and Send Test both use it, so a test e-mail goes out with the
    // typed-but-unsaved secrets and from-address instead of the stored ones.
    val candidate = saved.copy(
        provider = provider,
        smtpHost = host,
        smtpPort = portNumber ?: 587,
        smtpUser = smtpUser,
        smtpFromName = fromName,
        smtpFromEmail = smtpFrom,
        resendFromEmail = resendFrom,
        dailyLimit = dailyLimit,
        windowStart = windowStart,
        windowEnd = windowEnd,
        subjectTemplate = subject.text,
        bodyTemplate = body.text,
        aiTailored = aiTailored,
        offer = offer,
        // A secret counts as set once it is saved or about to be saved.
        smtpPasswordSet = saved.smtpPasswordSet || smtpPassword.isNotEmpty(),
        resendKeySet = saved.resendKeySet || resendKey.isNotEmpty()
    )

    // Checks the candidate's fromEmail rather than a single field. A blank address is not flagged;
    // only a non-blank one that fails looksLikeEmail is.
    val fromInvalid = candidate.fromEmail.isNotBlank() &&
        !OutreachSettings.looksLikeEmail(candidate.fromEmail)
    // The port is checked only for SMTP. A Resend user with a cleared port field can still save,
    // and the candidate then carries 587.
    val portInvalid = provider == "smtp" && (portNumber == null || portNumber !in 1..65535)
    // One gate serves both Save and Send Test. A missing secret or a blank from-address does not
    // block either button.
    val canSave = timesAreOrdered && !portInvalid && !fromInvalid

    SectionLabel("Send with")
    // Switching provider only changes which fields are shown. The hidden provider's values stay in
    // their remembered vars and still go into the candidate.
    SegmentedControl(
        options = listOf(
            "smtp" to "SMTP",
            "resend" to "Resend"
        ),
        selected = provider,
        onSelect = { provider = it }
    )

    // Only the selected provider's inputs are rendered. The candidate copies both sets, so saving
    // keeps values typed for the other provider as well.
    if (provider == "smtp") {
        AppTextField(
            value = host,
            onValueChange = { host = it },
            label = "SMTP host",
            placeholder = "smtp.example.com",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Next
            )
        )
        // The filter keeps digits only and at most five characters, so the largest possible input
        // is 99999. The 1..65535 range is enforced by portInvalid; for example, 70000 shows the
        // error text and disables Save.
        AppTextField(
            value = port,
            onValueChange = { port = it.filter(Char::isDigit).take(5) },
            label = "Port",
            isError = portInvalid,
            supporting = if (portInvalid) "Enter a port from 1 to 65535" else
                "587 (STARTTLS) or 465 (SSL). Always encrypted.",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next
            )
        )
        AppTextField(
            value = smtpUser,
            onValueChange = { smtpUser = it },
            label = "User name",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            )
        )
        // Always starts empty, even when a password is stored. The supporting text is the only
        // sign that one is saved.
        AppTextField(
            value = smtpPassword,
            onValueChange = { smtpPassword = it },
            label = "Password",
            secret = true,
            supporting = if (saved.smtpPasswordSet) "A password is saved. Enter a new one to replace it."
            else "Stored encrypted on this phone.",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next
            )
        )
        AppTextField(
            value = fromName,
            onValueChange = { fromName = it },
            label = "From name",
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
        )
        AppTextField(
            value = smtpFrom,
            onValueChange = { smtpFrom = it },
            label = "From email",
            isError = fromInvalid,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done
            )
        )
        // Shown only when a password is stored. The false argument to onRemoveSecret selects the
        // SMTP secret, and true selects the Resend key.
        if (saved.smtpPasswordSet) {
            GhostButton("Remove saved password", onClick = { onRemoveSecret(false) }, destructive = true)
        }
    } else {
        // Same pattern as the SMTP password: never pre-filled, blank keeps the stored key, and
        // typed text replaces it on save.
        AppTextField(
            value = resendKey,
            onValueChange = { resendKey = it },
            label = "Resend API key",
            secret = true,
            supporting = if (saved.resendKeySet) "A key is saved. Enter a new one to replace it."
            else "Stored encrypted on this phone.",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next
            )
        )
        // Shares fromInvalid with the SMTP from field, because validation reads
        // candidate.fromEmail.
        AppTextField(
            value = resendFrom,
            onValueChange = { resendFrom = it },
            label = "From email",
            isError = fromInvalid,
            supporting = "Must be on a domain verified in your Resend account.",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done
            )
        )
        if (saved.resendKeySet) {
            GhostButton("Remove saved key", onClick = { onRemoveSecret(true) }, destructive = true)
        }
    }

    SectionLabel("Daily limit")
    // Scrolls horizontally so the chip row can stay on one line however many DailyLimit entries
    // there are.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // One chip per DailyLimit entry, selected by comparing per-day counts. A saved limit that
        // matches no entry leaves every chip unselected, but that limit is still kept in the
        // candidate.
        DailyLimit.entries.forEach { option ->
            AppFilterChip(
                selected = dailyLimit == option.perDay,
                label = "${option.perDay} ${option.label}",
                onClick = { dailyLimit = option.perDay }
            )
        }
    }

    SectionLabel("Sending window")
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // take(5) caps input at the length of HH:MM. Each field flags only its own format; a start
        // later than the end shows only in the caption below.
        AppTextField(
            value = windowStart,
            onValueChange = { windowStart = it.take(5) },
            label = "From",
            modifier = Modifier.weight(1f),
            isError = !OutreachSettings.isValidTime(windowStart),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next
            )
        )
        AppTextField(
            value = windowEnd,
            onValueChange = { windowEnd = it.take(5) },
            label = "Until",
            modifier = Modifier.weight(1f),
            isError = !OutreachSettings.isValidTime(windowEnd),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            )
        )
    }
    // The planner caption appears only for an ordered window and is built from the candidate, so
    // it reflects unsaved edits. Otherwise the amber hint explains the expected format.
    Text(
        if (timesAreOrdered) OutreachPlanner.caption(candidate.config())
        else "Use 24-hour times like 09:00, with the end after the start.",
        color = if (timesAreOrdered) Palette.textSecondary else Palette.amber,
        style = MaterialTheme.typography.bodySmall
    )
    // Reads candidate.dailyLimit, so the text follows the selected chip before it is saved.
    Text(
        "At most ${candidate.dailyLimit} emails per calendar day, spaced out with a " +
            "little random variation. Missed slots are never sent in a burst.",
        color = Palette.textMuted,
        style = MaterialTheme.typography.bodySmall
    )

    // ── Template: tapping a field moves focus there; the chips below then insert
    //    the chosen placeholder at that field's cursor.
    SectionLabel("Email template")
    // Gaining focus records Subject as the chip target; the cursor position lives inside the
    // TextFieldValue.
    TemplateTextField(
        value = subject,
        onValueChange = { subject = it },
        label = "Subject",
        singleLine = true,
        onFocus = { activeField = TemplateField.Subject }
    )
    TemplateTextField(
        value = body,
        onValueChange = { body = it },
        label = "Body",
        minLines = 8,
        supporting = "Leave blank to use the default text.",
        onFocus = { activeField = TemplateField.Body }
    )
    // Chips go to whichever field last gained focus, or to Body if neither has been focused yet.
    // withPlaceholder places the token using that field's stored selection.
    PlaceholderChips(
        onInsert = { token ->
            // Insert at the cursor of the last focused field.
            if (activeField == TemplateField.Subject) {
                subject = subject.withPlaceholder(token)
            } else {
                body = body.withPlaceholder(token)
            }
        }
    )
    Text(
        "Tap a chip to insert it where the cursor is. Each placeholder is replaced " +
            "with that prospect's details; sender_name is your From name. A reply-stop " +
            "line is always added at the end.",
        color = Palette.textMuted,
        style = MaterialTheme.typography.bodySmall
    )
    // Subject and body are joined with a newline so one call checks both. Each unknown name is
    // shown through OutreachTemplates.token. The plural follows the count, so a single unknown
    // reads "Unknown placeholder".
    val unknownTokens = OutreachTemplates.unknown("${subject.text}\n${body.text}")
    if (unknownTokens.isNotEmpty()) {
        Text(
            text = "Unknown placeholder${if (unknownTokens.size == 1) "" else "s"}: " +
                "${unknownTokens.joinToString { OutreachTemplates.token(it) }}. They would be sent as written.",
            color = Palette.amber,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Replaces only the local subject and body values, and the new TextFieldValues drop the old
    // cursor. Nothing is stored until Save, so leaving the screen first discards the reset.
    GhostButton(
        text = "Reset template to default",
        onClick = {
            subject = TextFieldValue("Quick idea for {{business_name}}")
            body = TextFieldValue(
                "Hi {{business_name}} team,\n\nI came across {{business_name}} while looking at " +
                    "{{category}} businesses in {{city}} and wanted to introduce myself.\n\n" +
                    "Would you be open to a short conversation this week?\n\nBest,\n{{sender_name}}"
            )
        }
    )

    // ── Message mode: Exact Template sends the text word for word; AI-Tailored has
    //    the AI rewrite only the opening paragraph.
    SectionLabel("Message mode")
    // Maps the boolean aiTailored to the "ai" and "exact" option keys and back.
    SegmentedControl(
        options = listOf(
            "exact" to "Exact Template",
            "ai" to "AI-Tailored"
        ),
        selected = if (aiTailored) "ai" else "exact",
        onSelect = { aiTailored = it == "ai" }
    )
    Text(
        if (aiTailored) {
            "AI-Tailored: the AI lightly rewrites only the opening paragraph using your " +
                "offer, when each email is sent. The greeting, the rest of the text and " +
                "the reply-stop line stay exactly as written, and it never adds contact details."
        } else {
            "Exact Template: your text is sent word for word, with only the placeholders replaced."
        },
        color = Palette.textSecondary,
        style = MaterialTheme.typography.bodySmall
    )
    // The offer field is hidden in Exact Template mode, but offer still goes into the candidate,
    // so a previously entered offer is kept when saving in either mode.
    if (aiTailored) {
        AppTextField(
            value = offer,
            onValueChange = { offer = it },
            label = "Your offer",
            minLines = 4,
            singleLine = false,
            supporting = "Paste what you sell and who it is for. Used only to tailor the opening."
        )
        // At most one warning shows. A missing AI key takes precedence over a blank offer, and
        // both describe the fallback to the exact template.
        if (!aiReady) {
            Text(
                text = "No AI key is saved. Add one in Settings > AI Drafts, otherwise the exact template is sent.",
                color = Palette.amber,
                style = MaterialTheme.typography.bodySmall
            )
        } else if (offer.isBlank()) {
            Text(
                text = "Paste your offer above, otherwise the exact template is sent.",
                color = Palette.amber,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // Build the preview from what the user just typed (subject, body, From name), not the
    // saved settings, so the live preview updates on every keystroke.
    val sampleDraft = remember(subject.text, body.text, fromName) {
        // Recomputed only when subject text, body text or From name change, not on cursor moves. A
        // blank From name becomes "Your Name", and the fixed SAMPLE_LEAD fills the prospect
        // placeholders.
        OutreachTemplates.compose(
            lead = SAMPLE_LEAD,
            senderName = fromName.ifBlank { "Your Name" },
            subjectTemplate = subject.text,
            bodyTemplate = body.text
        )
    }
    SectionLabel("Sample email")
    SampleEmail(sampleDraft)

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Passes the raw secret strings, which may be empty, alongside the candidate. The caller
        // decides what a blank value means for the stored secret.
        PrimaryButton(
            text = "Save",
            modifier = Modifier.heightIn(min = 44.dp),
            enabled = canSave && !busy,
            // Blank secret fields mean "keep the stored secret"; typed text replaces it.
            onClick = { onSave(candidate, smtpPassword, resendKey) }
        )
        // Sends a test e-mail with the form's current values; enabled under the same
        // conditions as Save.
        SecondaryButton(
            text = if (busy) "Sending..." else "Send Test Email",
            enabled = canSave && !busy,
            onClick = { onTest(candidate, smtpPassword, resendKey) }
        )
    }
    // Shows the caller's status text, such as a save or test result, only when it is not blank.
    if (message.isNotBlank()) {
        Text(
            message,
            color = Palette.textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** One-line summary used on the Settings overview row. */
internal fun outreachSummary(s: OutreachSettings): String {
    // A not-ready account omits the provider name. For example, a ready SMTP account with a limit
    // of 20 and a window of 09:00 to 17:00 gives "SMTP ready · 20/day · 09:00-17:00".
    val provider = if (s.ready) "${if (s.usesResend) "Resend" else "SMTP"} ready" else "Not set up"
    return "$provider · ${s.dailyLimit}/day · ${s.windowStart}-${s.windowEnd}"
}

/**
 * Confirmation sheet shown before queueing emails. It spells out the sending
 * address, the planned daily timeline and a sample email before anything is
 * scheduled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun QueueEmailsSheet(
    eligible: Int,
    settings: OutreachSettings,
    /** A pending prospect with their fully composed email, shown here so the user
     *  sees what is about to go out under their name before anything is scheduled. */
    sample: Pair<Lead, OutreachDraft>? = null,
    aiReady: Boolean = false,
    loadPreview: suspend (Int) -> QueuePreview?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // Planned schedule; only loaded once a sending account is ready.
    var preview by remember { mutableStateOf<QueuePreview?>(null) }
    // Keyed on eligible and settings, so a change to either cancels any load in flight and starts
    // a new one. When settings are not ready, the preview is cleared to null. A null result from
    // loadPreview leaves "Planning..." on screen and keeps Queue disabled.
    LaunchedEffect(eligible, settings) {
        preview = if (settings.ready) loadPreview(eligible) else null
    }
    // Captured once when the sheet is first composed, so the breakdown has a
    // stable reference point.
    val now = remember { System.currentTimeMillis() }
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Palette.surface,
        contentColor = Palette.textPrimary
    ) {
        // The insets padding comes before verticalScroll, so the scrolling content stays clear of
        // the navigation bar, and long sample emails can scroll.
        Column(
            modifier = Modifier
                .padding(horizontal = screenPadding)
                .padding(bottom = 16.dp)
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Pluralises on the count, so 1 gives "Queue 1 email" and 0 gives "Queue 0 emails".
            Text(
                "Queue $eligible email${if (eligible == 1) "" else "s"}",
                style = MaterialTheme.typography.titleLarge
            )

            if (!settings.ready) {
                // Hard stop rather than a silent failure later: nothing is queued
                // without a sending account to deliver it.
                Text(
                    "Set up SMTP or Resend in Settings > Email Outreach first. Nothing is " +
                        "sent until an account is connected.",
                    color = Palette.amber,
                    style = MaterialTheme.typography.bodyMedium
                )
                PrimaryButton(
                    text = "Open Settings",
                    onClick = onOpenSettings,
                    modifier = Modifier.fillMaxWidth()
                )
                // Leaves the Column lambda early, so neither the schedule nor the Cancel and Queue
                // row renders. Dismissal then relies on the sheet's own dismiss gestures.
                return@Column
            }

            Text(
                "Sending from ${settings.fromEmail} via ${if (settings.usesResend) "Resend" else "SMTP"}.",
                color = Palette.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )

            SectionLabel("Schedule")
            // Copies the delegated state into a local val so the null check smart-casts, and the
            // same snapshot decides whether the Queue button is enabled.
            val plan = preview
            // Shows "Planning..." until the preview loads. Once loaded, the breakdown lines are
            // measured against the fixed now captured above, and the caption comes from the
            // preview's own config.
            if (plan == null) {
                Text(
                    "Planning...",
                    color = Palette.textMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // Breakdown of the planned schedule.
                for (line in OutreachBadges.breakdownLines(plan.days, now)) {
                    Text(
                        line,
                        color = Palette.textPrimary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Text(
                    OutreachPlanner.caption(plan.config),
                    color = Palette.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Omitted when no sample is passed. The label uses the sample prospect's name, and the
            // card shows that prospect's composed draft.
            if (sample != null) {
                SectionLabel("Sample email for ${sample.first.name}")
                SampleEmail(sample.second)
                // Matches the fallback described in the settings form. AI mode with a blank offer
                // or no AI key is described as Exact Template here.
                Text(
                    if (settings.aiTailored && aiReady && settings.offer.isNotBlank()) {
                        "AI-Tailored: the opening is rewritten with AI when each email " +
                            "is sent. Everything else stays as shown."
                    } else {
                        "Exact Template: every email is sent as composed from your " +
                            "template. Open any prospect's Preview / Edit Pitch to change " +
                            "its subject or body first."
                    },
                    color = Palette.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Text(
                "Each email carries a \"reply stop\" line. Prospects on your Do-not-contact " +
                    "list are skipped. Sending continues in the background, also after you " +
                    "close the app or restart the phone.",
                color = Palette.textMuted,
                style = MaterialTheme.typography.bodySmall
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                SecondaryButton(
                    text = "Cancel",
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f)
                )
                // Needs at least one eligible prospect and a loaded preview. With eligible at 0,
                // the button reads "Queue 0" and stays disabled.
                PrimaryButton(
                    text = "Queue $eligible",
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    enabled = eligible > 0 && plan != null
                )
            }
        }
    }
}

/** Shows the subject and body of one composed email. */
@Composable
internal fun SampleEmail(draft: OutreachDraft, modifier: Modifier = Modifier) {
    // Wraps the draft in a card with 12 of content padding. The draft text is shown as given, with
    // no placeholder handling here.
    HairlineCard(modifier, contentPadding = 12) {
        Text(
            text = draft.subject,
            color = Palette.textPrimary,
            style = MaterialTheme.typography.titleSmall
        )
        // A Spacer with top padding leaves a 6 dp gap between subject and body.
        Spacer(Modifier.padding(top = 6.dp))
        Text(
            text = draft.body,
            color = Palette.textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
