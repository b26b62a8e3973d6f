/*
 * Shows the user's daily lead-search monitors and lets them create, pause or resume, switch
 * auto-queue for, and delete them. `serverMode` decides where monitors live: in server mode they
 * go through the `LeadRepository` schedule calls, otherwise through the on-phone
 * `MonitorRepository`. `AutomationScreen` keeps its screen state in `MutableState` objects and
 * passes them to the top-level `refresh` and `createMonitor`, which write results straight into
 * them so Compose redraws. After each successful change the screen calls `refresh`, which reloads
 * both the monitor rows and every lead, so the per-monitor captured counts stay current. Failures
 * from loading or any change go into one shared error state, which is shown as a dismissible
 * banner.
 */
package com.evtalio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.MonitorRepository
import com.evtalio.app.data.MonitorSchedule
import com.evtalio.app.ui.theme.Palette
import com.evtalio.core.model.Lead

import kotlinx.coroutines.launch

/**
 * A "Last run …" line for the on-device monitor list: when the monitor last ran and how many new
 * leads it added, or a failure note when the most recent attempt recorded an error. `null` when
 * the monitor has never run, so nothing is shown for a freshly created monitor. Pure function of
 * the fields + [now].
 */
internal fun lastRunText(lastRunAt: Long, lastNew: Int, lastError: String, now: Long = System.currentTimeMillis()): String? {
    // A zero or negative `lastRunAt` means the monitor has never run, so the card shows no run
    // line at all.
    if (lastRunAt <= 0L) return null
    // A recorded error takes precedence: it replaces both the elapsed time and the new-lead count.
    if (lastError.isNotBlank()) {
        // Only the first 80 characters of the error are kept, so a long exception message stays on
        // a short card line.
        return "Last run failed: ${lastError.take(80)}"
    }
    // Integer division floors to whole minutes. The clamp makes a `lastRunAt` later than `now`
    // read as 0 minutes, which gives "just now".
    val mins = ((now - lastRunAt) / 60_000).coerceAtLeast(0)
    // Worked examples: 150 minutes gives 150/60 = "2 h ago"; 2879 minutes gives "47 h ago"; 2880
    // minutes gives 2880/1440 = "2 days ago". Hours are used up to 48 h, so the day count starts
    // at 2.
    val ago = when {
        mins < 1 -> "just now"
        mins < 60 -> "$mins min ago"
        mins < 60 * 48 -> "${mins / 60} h ago"
        else -> "${mins / (60 * 24)} days ago"
    }
    // Example result: "Last run 5 min ago · 3 new".
    return "Last run $ago · $lastNew new"
}

/** Reloads the monitor list and leads. */
internal suspend fun refresh(
    serverMode: Boolean,
    repo: LeadRepository,
    monitors: MonitorRepository,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    schedules: MutableState<List<MonitorRow>?>,
    leads: MutableState<List<Lead>>,
) {
    // Set before any fetch, so the list shows the skeleton while `schedules` is still null, and
    // the Create button stays disabled during the reload.
    loading.value = true
    // Clears the previous failure, so an old banner disappears as soon as a new load starts.
    error.value = null
    try {
        // Both branches build the same `MonitorRow` shape. Server rows omit `lastRun` and
        // `autoQueueEmails`, so those take `MonitorRow`'s defaults.
        schedules.value = if (serverMode) {
            // Server: the backend holds the schedules; show its list as-is.
            repo.listSchedules().map { item ->
                MonitorRow(
                    id = item.id,
                    niche = item.niche,
                    city = item.city,
                    locationLabel = item.locationLabel,
                    enabled = item.enabled,
                    timeOfDay = item.timeOfDay,
                    sources = item.sources,
                )
            }
        } else {
            // Device: the monitors saved on this phone.
            monitors.all().map { monitor ->
                MonitorRow(
                    id = monitor.id,
                    niche = monitor.niche,
                    city = monitor.city,
                    locationLabel = monitor.locationLabel,
                    enabled = monitor.enabled,
                    timeOfDay = monitor.timeOfDay,
                    sources = monitor.sources,
                    lastRun = lastRunText(monitor.lastRunAt, monitor.lastNew, monitor.lastError),
                    autoQueueEmails = monitor.autoQueueEmails,
                )
            }
        }
        // Leads always come from `repo`, in both modes, and are loaded only after the schedules
        // succeed. If the schedule fetch throws, the lead list keeps its old value.
        leads.value = repo.allLeads()
    } catch (e: Exception) {
        // On failure `schedules` keeps whatever it held before: null on a first load, or the last
        // good list on a later one.
        error.value = if (serverMode) {
            "Couldn't load monitors from the server. Check the connection and try again."
        } else {
            "Couldn't load the monitors saved on this phone."
        }
    }
    // Reached after both the success path and the caught-failure path, so the skeleton and the
    // disabled button are released either way.
    loading.value = false
}

/** Saves a new monitor from the form, then resets the form and reloads the list. */
internal suspend fun createMonitor(
    repo: LeadRepository,
    location: LocationFields,
    serverMode: Boolean,
    monitors: MonitorRepository,
    withWeb: MutableState<Boolean>,
    niche: MutableState<String>,
    time: MutableState<String>,
    autoQueue: MutableState<Boolean>,
    formOpen: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    schedules: MutableState<List<MonitorRow>?>,
    leads: MutableState<List<Lead>>,
) {
    try {
        // `"osm"` is always included, and `"web"` is added only for "Map + Web". For example,
        // `withWeb = true` gives `{"osm", "web"}`.
        val sourceSet = if (withWeb.value) setOf("osm", "web") else setOf("osm")
        // The location is resolved once, before the branch, so both stores receive the same
        // resolved value. If resolving throws, the catch below runs and nothing is saved.
        val searchLocation = repo.resolveLocation(location.toLocation())
        // Only the server call gets trimmed niche and time. The device call passes them as typed,
        // together with the auto-queue flag, which the server call does not take.
        if (serverMode) {
            repo.createSchedule(niche.value.trim(), searchLocation, time.value.trim(), sourceSet)
        } else {
            monitors.create(niche.value, searchLocation, time.value, sourceSet, autoQueue.value)
        }
        // The form is reset only after a save succeeds, so a failed attempt keeps the user's input
        // for a retry. Time and data source are not reset, so they carry over to the next monitor.
        niche.value = ""
        autoQueue.value = false
        // Only the city is cleared from the shared location fields.
        location.clearCity()
        formOpen.value = false
        // `refresh` catches its own exceptions and writes its own message, so a reload failure
        // here shows as a load error, not as a create failure.
        refresh(serverMode, repo, monitors, loading, error, schedules, leads) // list + leads now show the new monitor
    } catch (e: Exception) {
        // On-device failures show the underlying reason.
        val detail = if (serverMode) "" else
            " (${e.message ?: e.javaClass.simpleName})"
        // On the server the message has no detail. On the phone it ends with the exception's
        // message, or its class name when the message is null, for example "… Try again.
        // (IOException)".
        error.value = "The monitor couldn't be created. Try again.$detail"
    }
}

/**
 * "Campaigns" screen: automated daily monitors. A collapsible "New monitor" card holds the niche
 * field, a shared [LocationSection], the run-daily-at field (validated via
 * [MonitorSchedule.isValidTime]), the data-source SegmentedControl (Map data / Map + Web), on the
 * phone an auto-queue toggle, and a "Create Monitor" button gated on niche + ready location +
 * valid time. Below, each monitor renders as its own card with an enabled Switch, status pills,
 * its last run, the number of captured leads and a Delete button that asks for confirmation
 * first. [serverMode] picks whether monitors live on the server or on this phone.
 */
@Composable
fun AutomationScreen(
    serverMode: Boolean,
    repo: LeadRepository,
    onOpenSettings: () -> Unit,
    monitors: MonitorRepository,
) {
    // Coroutines launched in this scope are tied to the composition and are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()

    // Form fields survive rotation via saved instance state.
    val nicheState = rememberSaveable { mutableStateOf("") }; var niche by nicheState
    val location = rememberLocationFields()
    // The time field starts at "09:00".
    val timeState = rememberSaveable { mutableStateOf("09:00") }; var time by timeState
    val withWebState = rememberSaveable { mutableStateOf(false) }; var withWeb by withWebState
    val autoQueueState = rememberSaveable { mutableStateOf(false) }; var autoQueue by autoQueueState
    val formOpenState = rememberSaveable { mutableStateOf(false) }; var formOpen by formOpenState

    // These use `remember`, not saved state. They start empty again when the screen is recreated,
    // and the `LaunchedEffect` reloads them. A null `schedules` means "not loaded yet", which is
    // different from an empty list.
    val schedulesState = remember { mutableStateOf<List<MonitorRow>?>(null) }; var schedules by schedulesState
    val leadsState = remember { mutableStateOf<List<Lead>>(emptyList()) }; val leads by leadsState
    val loadingState = remember { mutableStateOf(false) }; val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    // Confirm-before-delete: holds the row awaiting confirmation.
    var pendingDelete by remember { mutableStateOf<MonitorRow?>(null) }

    // Recomputed on every recomposition from the current text. It drives the field's error hint
    // and the Create button's enabled state.
    val timeValid = MonitorSchedule.isValidTime(time)

    // This local wrapper binds this screen's states, so callbacks can simply call `refresh()`. The
    // call inside it, with arguments, resolves to the top-level function.
    suspend fun refresh() { refresh(serverMode, repo, monitors, loadingState, errorState, schedulesState, leadsState) }
    // Binds all the form and list states for the top-level `createMonitor`, which resets the form
    // and reloads through them.
    suspend fun createMonitor() {
        createMonitor(
            repo, location, serverMode, monitors, withWebState, nicheState, timeState, autoQueueState, formOpenState,
            loadingState, errorState, schedulesState, leadsState,
        )
    }

    // Initial fetch, and again whenever the mode changes.
    LaunchedEffect(serverMode) { refresh() }

    // The outer column keeps the header fixed; only the inner column scrolls.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Mode pill: where the monitors run.
        ScreenHeader(
            title = "Campaigns",
            subtitle = "Automated monitors",
            pill = {
                StatusPill(
                    label = if (serverMode) "Server" else "On this phone",
                    kind = PillKind.Green,
                    leadingDot = true,
                )
            },
        )

        // `weight(1f)` gives the scrolling column the height left under the header, so the header
        // stays pinned while the cards scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // ── "New monitor" collapsible card ──
            HairlineCard {
                // The whole header row is the tap target that opens or closes the form.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { formOpen = !formOpen },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Decorative only, so it has no content description; the "New monitor" text
                    // labels the row.
                    Icon(
                        imageVector = Icons.Outlined.Add,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Palette.primaryText,
                    )
                    // A padding-only spacer used as an 8 dp horizontal gap between the icon and
                    // the title.
                    Spacer(Modifier.padding(start = 8.dp))
                    // The weight pushes the chevron to the row's end.
                    Text(
                        text = "New monitor",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The chevron points up while the form is open and down while it is closed.
                    Icon(
                        imageVector = if (formOpen) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                        contentDescription = null,
                        tint = Palette.textSecondary,
                    )
                }

                // The fields are composed only while the form is open. Their values live in the
                // saved states, so collapsing and reopening the form keeps what was typed.
                if (formOpen) {
                    Spacer(Modifier.height(14.dp))
                    // The Create button stays disabled while this field is blank or whitespace
                    // only.
                    AppTextField(
                        value = niche,
                        onValueChange = { niche = it },
                        label = "Business Category",
                        placeholder = "e.g. Dental clinic",
                    )
                    Spacer(Modifier.height(12.dp))
                    // The shared location state's `ready` flag also gates the Create button, and
                    // `createMonitor` reads the location from it.
                    LocationSection(location)
                    Spacer(Modifier.height(12.dp))
                    // Each keystroke updates `time`, which recomputes `timeValid`. The hint and
                    // error styling appear only while the text fails `isValidTime`.
                    AppTextField(
                        value = time,
                        onValueChange = { time = it },
                        label = "Run daily at (HH:mm)",
                        supporting = if (!timeValid) "Use 24-hour format, e.g. 09:00 or 18:30" else null,
                        isError = !timeValid,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    )
                    // This note is shown only for device monitors.
                    if (!serverMode) {
                        // On the phone the daily run time is approximate.
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "Runs on this phone about once a day while it is online. Android picks the exact moment, so it can be a little later than the time you choose.",
                            color = Palette.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    SectionLabel("Data source")
                    Spacer(Modifier.height(8.dp))
                    // The two option keys map onto the single `withWeb` flag. `createMonitor`
                    // later turns that flag into the source set.
                    SegmentedControl(
                        options = listOf("osm" to "Map data", "web" to "Map + Web"),
                        selected = if (withWeb) "web" else "osm",
                        onSelect = { withWeb = it == "web" },
                    )
                    // Shown only on the phone, because only `monitors.create` receives the
                    // auto-queue flag.
                    if (!serverMode) {
                        // Device monitors can queue outreach for new prospects with an email.
                        Spacer(Modifier.height(8.dp))
                        ToggleRow(
                            label = "Auto-Queue Emails for New Leads",
                            checked = autoQueue,
                            onCheckedChange = { autoQueue = it },
                        )
                        Text(
                            text = "New prospects with an email join the outreach queue after each run. Needs SMTP or Resend in Settings.",
                            color = Palette.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    Spacer(Modifier.height(14.dp))
                    // Enabled only when all four conditions hold. For example, a niche of "  ", a
                    // location that isn't ready, "9:5" failing validation, or a running reload
                    // each disables it.
                    PrimaryButton(
                        text = "Create Monitor",
                        onClick = { scope.launch { createMonitor() } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = niche.isNotBlank() && location.ready && timeValid && !loading,
                    )
                }
            }

            // Load or create failures show as a dismissible banner.
            error?.let {
                // The title depends on the mode. Dismissing sets `error` to null, which also lets
                // the empty state show again when there are no rows.
                DismissibleBanner(
                    title = if (serverMode) "Server error" else "Monitor error",
                    message = it,
                    onDismiss = { error = null },
                )
            }

            SectionLabel("Automated monitors")

            // Copied into a local value so that every `when` branch below sees the same snapshot.
            val rows = schedules
            // Branch order matters. The skeleton appears only while there is no data yet, so later
            // reloads keep showing the existing rows. A failed first load (rows null, error set)
            // falls through to the last branch, which draws nothing under the banner.
            when {
                // Loading: a skeleton stack while the first fetch resolves.
                loading && rows == null -> SkeletonList(count = 2)

                // No monitors yet (fetch succeeded, list empty).
                rows.isNullOrEmpty() && error == null -> EmptyState(
                    title = "No monitors yet",
                    message = "Create a monitor to capture new prospects automatically every day.",
                )

                // Data (or fetch-failed with an empty snapshot — the banner above explains why).
                else -> rows.orEmpty().forEach { row ->
                    val captured = leads.count {
                        // The count covers all leads whose niche and city match the monitor's,
                        // ignoring case, and it uses `city`, not `locationLabel`. For example, a
                        // lead "dental clinic" in "Austin" counts for a monitor "Dental Clinic" in
                        // "austin"; two monitors with the same niche and city show the same count.
                        it.niche.equals(row.niche, ignoreCase = true) &&
                            it.city.equals(row.city, ignoreCase = true)
                    }
                    // One card per monitor row.
                    HairlineCard {
                        // Niche + location, with a trailing enabled switch.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weight leaves the remaining width to the texts and keeps the
                            // switch at the end.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text(
                                    text = row.niche,
                                    color = Palette.textPrimary,
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                )
                                // Shows the row's display label, not the city used for counting.
                                Text(
                                    text = row.locationLabel,
                                    color = Palette.textSecondary,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // Toggling pauses/resumes the monitor (green when on).
                            Switch(
                                checked = row.enabled,
                                onCheckedChange = {
                                    scope.launch {
                                        // The new state is computed from `row.enabled` as loaded,
                                        // not from the switch's callback value. The switch shows
                                        // the change only after `refresh` replaces the rows.
                                        try {
                                            // Each mode writes only to its own store.
                                            if (serverMode) {
                                                repo.setScheduleEnabled(row.id, !row.enabled)
                                            } else {
                                                monitors.setEnabled(row.id, !row.enabled)
                                            }
                                            // Reloads the whole list and all leads, not just this
                                            // row.
                                            refresh()
                                        } catch (e: Exception) {
                                            // Shown in the same banner as load errors, and the row
                                            // keeps its old state.
                                            error = "The monitor couldn't be updated. Try again."
                                        }
                                    }
                                },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = Color.White,
                                    checkedTrackColor = Palette.green,
                                    uncheckedThumbColor = Palette.textMuted,
                                    uncheckedTrackColor = Palette.hairline,
                                    uncheckedBorderColor = Palette.hairline,
                                ),
                            )
                        }

                        Spacer(Modifier.height(12.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The time is shown exactly as stored.
                            StatusPill(
                                label = "Daily · ${row.timeOfDay}",
                                kind = PillKind.Blue,
                            )
                            // Green with "Active" when enabled, neutral with "Paused" otherwise.
                            StatusPill(
                                label = if (row.enabled) "Active" else "Paused",
                                kind = if (row.enabled) PillKind.Green else PillKind.Neutral,
                                leadingDot = true,
                            )
                            // Any source set containing `"web"` is labelled "Map + Web"; every
                            // other set is labelled "Map data".
                            StatusPill(
                                label = if ("web" in row.sources) "Map + Web" else "Map data",
                                kind = PillKind.Neutral,
                            )
                        }

                        // The run record (only device monitors have one).
                        row.lastRun?.let {
                            // `lastRun` is null for server rows and for device monitors that have
                            // never run, so this spacer and text appear only when there is a run
                            // line.
                            Spacer(Modifier.height(8.dp))
                            // The text is the one produced by `lastRunText` during `refresh`. The
                            // elapsed time is computed at load time and only changes on the next
                            // reload.
                            Text(
                                text = it,
                                color = Palette.textMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }

                        // Per-row auto-queue exists only for device monitors.
                        if (!serverMode) {
                            // Per-monitor auto-queue for new leads with an email.
                            Spacer(Modifier.height(6.dp))
                            // Unlike the enable switch, this handler uses the new value it
                            // receives. The checked state still comes from the loaded row, so it
                            // changes only after the refresh.
                            ToggleRow(
                                label = "Auto-Queue Emails for New Leads",
                                checked = row.autoQueueEmails,
                                onCheckedChange = { on ->
                                    scope.launch {
                                        try {
                                            // Writes only to the on-phone store, since this toggle
                                            // is never shown in server mode.
                                            monitors.setAutoQueueEmails(row.id, on)
                                            refresh()
                                        } catch (e: Exception) {
                                            // On failure no refresh runs, so the toggle keeps
                                            // showing the stored value.
                                            error = "Couldn't update the monitor. Try again."
                                        }
                                    }
                                },
                            )
                        }

                        // The bottom row holds the captured count and the delete button.
                        Spacer(Modifier.height(14.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Leads captured for this monitor's niche and city.
                            Column(modifier = Modifier.weight(1f)) {
                                // The count is computed above from every loaded lead, so it
                                // changes only when `refresh` reloads them.
                                Text(
                                    text = captured.toString(),
                                    color = Palette.textPrimary,
                                    style = MaterialTheme.typography.titleLarge,
                                )
                                Text(
                                    text = "Leads captured",
                                    color = Palette.textMuted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Delete asks for confirmation first.
                            IconButton(onClick = { pendingDelete = row }) {
                                // This is the icon button's accessible label, so the button is
                                // announced as "Delete".
                                Icon(
                                    imageVector = Icons.Outlined.Delete,
                                    contentDescription = "Delete",
                                    tint = Palette.textSecondary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirm-before-delete dialog for the pending row.
    pendingDelete?.let { row ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    scope.launch {
                        // The dialog has already closed, because `pendingDelete` was cleared
                        // before launching. `row` is the value captured by `let`, so its id is
                        // still available here.
                        try {
                            // The mode decides which store the delete goes to, the same way as for
                            // the switch and the create call.
                            if (serverMode) {
                                repo.deleteSchedule(row.id)
                            } else {
                                monitors.delete(row.id)
                            }
                            // The deleted monitor disappears only after this reload.
                            refresh()
                        } catch (e: Exception) {
                            // Shown in the banner; the monitor stays in the list, because no
                            // refresh ran.
                            error = "The monitor couldn't be deleted. Try again."
                        }
                    }
                }) { Text("Delete", color = Palette.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
            title = { Text("Delete monitor?") },
            text = {
                Text("${row.niche} in ${row.locationLabel} will stop running. Captured prospects are kept.")
            },
            containerColor = Palette.surface,
        )
    }
}
