package com.evtalio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtalio.app.data.EligibilityContext
import com.evtalio.app.data.OutreachEntity
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.data.PitchPreview
import com.evtalio.app.data.QueuePreview
import com.evtalio.app.ui.theme.Palette
import com.evtalio.core.model.Lead
import com.evtalio.core.model.LeadStatus
import com.evtalio.core.outreach.OutreachDraft
import com.evtalio.core.outreach.OutreachTemplates
import com.evtalio.core.outreach.TailorResult

/**
 * "Leads" tab: the saved leads filtered by text, CRM status, city x niche and the contact rule,
 * each with its outreach badge; CSV/PDF export; ticked leads queued through [QueueEmailsSheet];
 * one lead's pitch edited in [PitchEditorSheet].
 *
 * [loadQueuePlan] loads the queue plan for the sheet, [loadPitchPreview] loads a lead's pitch and
 * [tailorDraft] tailors it with AI (null when that failed). [outreachMap] is keyed by lead sourceId.
 */
@Composable
fun LeadsScreen(
    leads: List<Lead>,
    query: String,
    status: String?,
    isExporting: Boolean,
    requireContact: Boolean,
    onRequireContactChange: (Boolean) -> Unit,
    onQueryChange: (String) -> Unit,
    onStatusChange: (String?) -> Unit,
    onLeadClick: (Long) -> Unit,
    onExportShown: (List<Lead>, String) -> Unit,
    onExportAll: () -> Unit,
    outreachMap: Map<String, OutreachEntity>,
    isOnline: Boolean,
    eligibility: EligibilityContext?,
    settings: OutreachSettings,
    loadQueuePlan: suspend (Int) -> QueuePreview?,
    onStartOutreach: (List<Lead>) -> Unit,
    onResetQueue: () -> Unit,
    onOpenSettings: () -> Unit,
    aiKeyConfigured: Boolean,
    loadPitchPreview: suspend (Lead) -> PitchPreview?,
    tailorDraft: suspend (Lead, OutreachDraft) -> TailorResult?,
    onSaveDraft: (Lead, OutreachDraft) -> Unit,
) {
    var selection by remember { mutableStateOf(ProspectSelection()) }
    var picked by remember { mutableStateOf(emptySet<String>()) }
    var queueing by remember { mutableStateOf(false) }
    var pitchLead by remember { mutableStateOf<Lead?>(null) }

    val filtered = ProspectFilters.apply(leads, selection)
    val shown = ContactRule.visible(filtered, requireContact)
    val hidden = ContactRule.hiddenCount(filtered, requireContact)
    val pickedLeads = shown.filter { it.sourceId in picked }
    val eligible = eligibility?.eligible(pickedLeads).orEmpty()
    val now = System.currentTimeMillis()

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(title = "Leads", subtitle = ProspectFilters.title(shown, leads, selection))
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(screenPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppTextField(value = query, onValueChange = onQueryChange, label = "Search leads", placeholder = "Name, city, phone or email")
                    ChipRow {
                        AppFilterChip(selected = status == null, label = "All", onClick = { onStatusChange(null) })
                        LeadStatus.entries.forEach { s ->
                            AppFilterChip(
                                selected = status == s.wire(),
                                label = s.wire().replaceFirstChar { it.uppercase() },
                                onClick = { onStatusChange(s.wire()) },
                            )
                        }
                    }
                    ChipRow {
                        AppFilterChip(selected = selection.city == null, label = "All cities", onClick = { selection = selection.copy(city = null) })
                        ProspectFilters.cityOptions(leads, selection).forEach { o ->
                            AppFilterChip(selected = selection.city == o.key, label = "${o.label} (${o.count})", onClick = { selection = selection.copy(city = o.key) })
                        }
                    }
                    ChipRow {
                        AppFilterChip(selected = selection.niche == null, label = "All niches", onClick = { selection = selection.copy(niche = null) })
                        ProspectFilters.nicheOptions(leads, selection).forEach { o ->
                            AppFilterChip(selected = selection.niche == o.key, label = "${o.label} (${o.count})", onClick = { selection = selection.copy(niche = o.key) })
                        }
                    }
                    val combos = ProspectFilters.searchOptions(leads)
                    if (combos.size > 1) {
                        ChipRow {
                            combos.take(6).forEach { (sel, title, _) ->
                                AppFilterChip(selected = selection == sel, label = title, onClick = { selection = sel })
                            }
                        }
                    }
                    ToggleRow("Only with contact", requireContact, onRequireContactChange)
                    if (hidden > 0) {
                        Text("$hidden hidden", color = Palette.textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    ChipRow {
                        SecondaryButton(
                            text = if (isExporting) "Exporting..." else "Export CSV",
                            enabled = !isExporting && shown.isNotEmpty(),
                            onClick = { onExportShown(shown, ProspectFilters.csvFileName(leads, selection)) },
                        )
                        SecondaryButton(text = "PDF report", enabled = !isExporting, onClick = onExportAll)
                    }
                    ChipRow {
                        PrimaryButton(
                            text = "Queue emails (${pickedLeads.size})",
                            enabled = pickedLeads.isNotEmpty(),
                            onClick = { queueing = true },
                        )
                        GhostButton(
                            if (pickedLeads.size == shown.size && shown.isNotEmpty()) "Clear" else "Select all",
                            onClick = { picked = if (pickedLeads.size == shown.size) emptySet() else shown.map { it.sourceId }.toSet() },
                        )
                        GhostButton("Cancel scheduled", onClick = onResetQueue)
                    }
                }
            }

            if (shown.isEmpty()) {
                item {
                    if (leads.isEmpty() && query.isBlank() && status == null) EmptyState("No leads yet", "Run a search to find prospects.")
                    else EmptyState("No leads match", "Change the filters to see more leads.")
                }
            }
            items(shown, key = { it.id ?: it.sourceId }) { lead ->
                HairlineCard(Modifier.clickable { lead.id?.let(onLeadClick) }, contentPadding = 12) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = lead.sourceId in picked,
                            onCheckedChange = { on -> picked = if (on) picked + lead.sourceId else picked - lead.sourceId },
                        )
                        Column(Modifier.weight(1f)) {
                            Text(lead.name, color = Palette.textPrimary, style = MaterialTheme.typography.titleSmall)
                            Text(
                                listOf(lead.niche, lead.city, lead.status.wire()).filter(String::isNotBlank).joinToString(" · "),
                                color = Palette.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            val contact = listOfNotNull(lead.phone, lead.email).joinToString(" · ")
                            if (contact.isNotBlank()) {
                                Text(contact, color = Palette.textMuted, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    OutreachBadges.of(outreachMap[lead.sourceId], now, isOnline)?.let { badge ->
                        val (text, kind, detail) = badge
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            StatusPill(text, kind)
                            if (detail.isNotBlank()) {
                                Text(detail, color = Palette.textMuted, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    if (!lead.email.isNullOrBlank()) {
                        GhostButton("Preview / Edit Pitch", onClick = { pitchLead = lead })
                    }
                }
            }
        }
    }

    if (queueing) {
        QueueEmailsSheet(
            eligible = eligible.size,
            settings = settings,
            sample = eligible.firstOrNull()?.let {
                it to OutreachTemplates.compose(it, settings.fromName, settings.subjectTemplate, settings.bodyTemplate)
            },
            aiReady = aiKeyConfigured,
            loadPreview = loadQueuePlan,
            onConfirm = {
                onStartOutreach(eligible)
                queueing = false
                picked = emptySet()
            },
            onDismiss = { queueing = false },
            onOpenSettings = {
                queueing = false
                onOpenSettings()
            },
        )
    }
    pitchLead?.let { lead ->
        PitchEditorSheet(
            lead = lead,
            settings = settings,
            aiReady = aiKeyConfigured,
            load = loadPitchPreview,
            tailor = { l, d -> tailorDraft(l, d) ?: TailorResult(d, false, "AI tailoring was not available.") },
            onSave = { l, d ->
                onSaveDraft(l, d)
                pitchLead = null
            },
            onDismiss = { pitchLead = null },
            onOpenSettings = {
                pitchLead = null
                onOpenSettings()
            },
        )
    }
}

@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}
