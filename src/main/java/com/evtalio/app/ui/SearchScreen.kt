/*
 * Renders the lead-search tab as a stateless Compose screen: only the niche text, the location
 * fields, the error-detail toggle and a clock tick live here, while every option, the run state
 * and the live results come in as parameters and every change goes out through a callback. A
 * search bundles the trimmed niche, the location, the fixed filter "all", the source ids and the
 * lead limit into onSearch. While loading is true, a one-second loop refreshes the clock behind
 * the elapsed time. The list below shows the live leads, filtered against the contact toggle, as
 * tappable rows.
 */
package com.evtalio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtalio.app.ui.theme.Palette
import com.evtalio.core.geo.SearchLocation
import com.evtalio.core.model.Lead
import com.evtalio.core.search.LeadLimit
import kotlinx.coroutines.delay

/**
 * Readable text for the worker's failure reason. SearchWorker.failureFor stores a token for the
 * known network problems and the raw exception message otherwise, which is shown as it is.
 */
internal fun searchErrorText(error: String): String = when (error) {
    "no_internet" -> "No internet connection. Check the network and try again."
    "bad_agent" -> "The map server refused the request. Check the contact e-mail in Settings, then try again."
    "rate_limit" -> "The map server is busy or limiting requests. Wait a minute, then try again."
    else -> error
}

/** Source ids of a source type: "osm" (Map data), "web" or "both" (Map + Web). */
private fun sourcesOf(type: String): Set<String> = when (type) {
    "both" -> setOf("osm", "web")
    "web" -> setOf("web")
    else -> setOf("osm")
}

/**
 * "Search" tab: niche, location and options start a discovery run ([onSearch]); while it runs the
 * live leads, percent, step status and elapsed time show, then the found count, summary,
 * warnings or the error with its detail.
 */
@Composable
fun SearchScreen(
    loading: Boolean,
    progress: String,
    errorMessage: String?,
    errorDetail: String?,
    lastFound: Int?,
    /** niche, location, enrichment filter ("all"), source ids, lead limit. */
    onSearch: (String, SearchLocation, String, Set<String>, Int) -> Unit,
    onCancel: () -> Unit,
    onOpenLeads: () -> Unit,
    discoverySummary: String,
    discoveryWarnings: List<String>,
    webIssue: String?,
    nativeSearch: Boolean,
    sourceType: String,
    leadLimit: Int,
    onLeadLimitChange: (Int) -> Unit,
    onSourceTypeChange: (String) -> Unit,
    onOpenSettings: () -> Unit,
    serverMode: Boolean,
    lastCountry: String,
    onCountryChange: (String) -> Unit,
    excludeSeen: Boolean,
    onExcludeSeenChange: (Boolean) -> Unit,
    requireContact: Boolean,
    onRequireContactChange: (Boolean) -> Unit,
    liveLeads: List<Lead>,
    livePct: Float?,
    liveStatus: DiscoveryStatus?,
    liveSince: Long,
    stopped: Boolean,
    onOpenLead: (Long) -> Unit,
) {
    // Saveable, so a typed niche survives recreation of the activity; the detail toggle below uses
    // plain remember and falls back to hidden.
    var niche by rememberSaveable { mutableStateOf("") }
    // Location input state seeded with the saved country; its ready flag gates searching and its
    // toLocation() builds what onSearch receives.
    val location = rememberLocationFields(lastCountry)
    var showDetail by remember { mutableStateOf(false) }
    // The saved country arrives after the first frame; it fills an empty country only.
    LaunchedEffect(lastCountry) {
        if (location.countryCode.isBlank() && lastCountry.isNotBlank()) location.chooseCountry(lastCountry)
    }
    // Ticks once a second while a run is going, for the elapsed time.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on loading, so the loop starts when a run begins and is cancelled when it ends. The
    // first pass sets now at once, and after the run now stays frozen at its last tick.
    LaunchedEffect(loading) {
        while (loading) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Not gated on loading: the keyboard's Search during a run reaches startSearch, which
    // reconnects to the running search instead of starting another.
    val canSearch = niche.isNotBlank() && location.ready
    // Rebuilt on every composition, so it reads the current niche, location, source type and limit
    // when tapped. The source type maps through sourcesOf: "both" gives {osm, web}, "web" gives
    // {web}, and any other value falls back to {osm}.
    val search = { onSearch(niche.trim(), location.toLocation(), "all", sourcesOf(sourceType), leadLimit) }
    // The live rows and the count in their header both use this list, computed from liveLeads with
    // the current requireContact value.
    val shownLive = ContactRule.visible(liveLeads, requireContact)

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(
            title = "Search",
            subtitle = "Find leads",
            pill = { StatusPill(if (serverMode) "Server" else "On this phone", PillKind.Green, leadingDot = true) },
        )
        // weight(1f) gives the list the height left under the fixed header, so only the form and
        // the results scroll.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    AppTextField(
                        value = niche,
                        onValueChange = { niche = it },
                        label = "Business Category",
                        placeholder = "e.g. Dentist",
                    )
                    LocationSection(
                        fields = location,
                        onCountryChosen = onCountryChange,
                        onSubmit = { if (canSearch) search() },
                    )
                    SectionLabel("Data source")
                    SegmentedControl(
                        options = listOf("osm" to "Map data", "web" to "Web", "both" to "Map + Web"),
                        selected = sourceType,
                        onSelect = onSourceTypeChange,
                    )
                    // A web provider problem takes precedence over the note, and both are skipped
                    // for map-only searches; the card's button opens Settings.
                    if (sourceType != "osm" && webIssue != null) {
                        HairlineCard(contentPadding = 12) {
                            Text(webIssue, color = Palette.amber, style = MaterialTheme.typography.bodySmall)
                            GhostButton("Open settings", onClick = onOpenSettings)
                        }
                    } else if (sourceType != "osm" && nativeSearch) {
                        Text(
                            "Web results come from Brave Search.",
                            color = Palette.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    SectionLabel("Lead limit")
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The limit is hoisted: a chip only reports its value through
                        // onLeadLimitChange, and it shows as selected once the parent passes that
                        // value back as leadLimit.
                        LeadLimit.OPTIONS.forEach { n ->
                            AppFilterChip(selected = leadLimit == n, label = LeadLimit.label(n), onClick = { onLeadLimitChange(n) })
                        }
                    }
                    ToggleRow("Hide already-seen leads", excludeSeen, onExcludeSeenChange)
                    ToggleRow("Only leads with contact", requireContact, onRequireContactChange)
                    // Stop replaces Search for the whole run, so the button row never offers both.
                    if (loading) {
                        SecondaryButton(text = "Stop", onClick = onCancel, modifier = Modifier.fillMaxWidth())
                    } else {
                        PrimaryButton(text = "Search", onClick = search, modifier = Modifier.fillMaxWidth(), enabled = canSearch)
                    }
                }
            }

            // Live run: percent, step status and elapsed time.
            if (loading) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        val pct = livePct
                        // A known fraction gives a determinate bar and null gives an indeterminate
                        // one. The fraction is read as 0 to 1, since the label below multiplies it
                        // by 100 and truncates, so 0.427 shows "42%".
                        if (pct != null) {
                            LinearProgressIndicator(progress = { pct }, modifier = Modifier.fillMaxWidth())
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        // Whole seconds since liveSince, or 0 when no start time is set. now only
                        // moves on each tick, so it can trail liveSince right after a run starts;
                        // coerceAtLeast keeps that from going negative. Example: now − liveSince =
                        // 125,400 ms gives 125 s.
                        val secs = if (liveSince > 0L) ((now - liveSince) / 1000).coerceAtLeast(0) else 0
                        // Null parts drop out before joining, so a run with no percent or step
                        // shows only the clock. Example: 0.5, step 2 of 5 labelled "Web" and 125 s
                        // give "50% · Step 2/5 · Web · 2:05". Minutes are not wrapped, so 3,700 s
                        // shows "61:40".
                        Text(
                            listOfNotNull(
                                pct?.let { "${(it * 100).toInt()}%" },
                                liveStatus?.let { s -> "Step ${s.step}/${s.steps}" + if (s.label.isNotBlank()) " · ${s.label}" else "" },
                                "%d:%02d".format(secs / 60, secs % 60),
                            ).joinToString(" · "),
                            color = Palette.textPrimary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Per-source counters, shown only once a status has arrived.
                        liveStatus?.let { s ->
                            Text(
                                "Map ${s.map} · Web ${s.web} · Sites checked ${s.crawled} · Scanned ${s.scanned}",
                                color = Palette.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (progress.isNotBlank()) {
                            Text(progress, color = Palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }

            // After the run: stopped, found count, summary, warnings, error.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Both run notices wait until loading is false, so they never appear next to
                    // the live progress block.
                    if (stopped && !loading) {
                        Text("Search stopped. The leads found so far are kept.", color = Palette.amber, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Singular only for exactly one: 1 gives "Found 1 lead", 0 gives "Found 0
                    // leads".
                    if (lastFound != null && !loading) {
                        Text("Found $lastFound lead${if (lastFound == 1) "" else "s"}", color = Palette.textPrimary, style = MaterialTheme.typography.titleMedium)
                    }
                    // Unlike the notices above, the summary and the warnings show whether or not a
                    // run is going.
                    if (discoverySummary.isNotBlank()) {
                        Text(discoverySummary, color = Palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    discoveryWarnings.forEach {
                        Text(it, color = Palette.amber, style = MaterialTheme.typography.bodySmall)
                    }
                    // Known tokens become readable text through searchErrorText, and any other
                    // message is shown as given. The detail toggle appears only when a detail
                    // exists, and showDetail is not reset by a new error, so an open detail stays
                    // open.
                    if (!errorMessage.isNullOrBlank()) {
                        Text(searchErrorText(errorMessage), color = Palette.red, style = MaterialTheme.typography.bodyMedium)
                        if (!errorDetail.isNullOrBlank()) {
                            GhostButton(if (showDetail) "Hide details" else "Show details", onClick = { showDetail = !showDetail })
                            if (showDetail) {
                                Text(errorDetail, color = Palette.textMuted, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    // Shown in every state, so leads and settings stay one tap away during and
                    // after a run.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SecondaryButton(text = "Open leads", onClick = onOpenLeads)
                        GhostButton("Open settings", onClick = onOpenSettings)
                    }
                }
            }

            // The header and the rows are left out together when the filtered list is empty.
            if (shownLive.isNotEmpty()) {
                item { SectionLabel("Found for you (${shownLive.size})") }
                // Each row is keyed by its database id, or by sourceId while the lead has none;
                // LazyColumn requires these keys to be unique within the list. Tapping a lead
                // without an id does nothing, since onOpenLead needs one.
                items(shownLive, key = { it.id ?: it.sourceId }) { lead ->
                    LiveLeadRow(lead, onClick = { lead.id?.let(onOpenLead) })
                }
            }
        }
    }
}

/**
 * One tappable card per live lead: the name, then niche and city with blank parts dropped, then
 * phone and e-mail joined, with the contact line hidden when both are null. Example: niche
 * "Dentist" and a blank city give just "Dentist".
 */
@Composable
private fun LiveLeadRow(lead: Lead, onClick: () -> Unit) {
    HairlineCard(Modifier.clickable(onClick = onClick), contentPadding = 12) {
        Text(lead.name, color = Palette.textPrimary, style = MaterialTheme.typography.titleSmall)
        Text(
            listOf(lead.niche, lead.city).filter { it.isNotBlank() }.joinToString(" · "),
            color = Palette.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        val contact = listOfNotNull(lead.phone, lead.email).joinToString(" · ")
        if (contact.isNotBlank()) {
            Text(contact, color = Palette.textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
