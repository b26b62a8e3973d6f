package com.evtalio.app

import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.evtalio.app.crash.orFallback
import com.evtalio.app.data.KeyManager
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.MonitorRepository
import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.AppBottomBar
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.app.ui.UpdateAvailableDialog
import com.evtalio.app.ui.theme.Palette
import com.evtalio.app.update.UpdateChecker
import com.evtalio.app.update.VersionManifest
import com.evtalio.app.work.OnlineMonitor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Main screen: remembered state, collected flows, launched effects, the update dialog,
    // and the scaffold with its navigation bar and snackbar host.
    @Composable
    private fun onCreate_lambda_1_0(
        repo: LeadRepository,
        store: SecureStore,
        keyManager: KeyManager,
        outreachRepo: OutreachRepository,
        monitorRepo: MonitorRepository,
    ) {
        val nav = rememberNavController()
        val snack = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        // remember keeps one flow instance across recompositions. Without it, collectAsState would
        // restart collection on every recomposition. Each initial value matches its fallback, so
        // the first frame shows the same default.
        val outreachSettings by remember {
            store.outreach.orFallback("settings", OutreachSettings())
        }.collectAsState(initial = OutreachSettings())
        val outreachRows by remember {
            outreachRepo.observeQueue().orFallback("outreach queue", emptyList())
        }.collectAsState(initial = emptyList())
        // Queue rows keyed by the lead they belong to.
        val outreachMap = remember(outreachRows) { outreachRows.associateBy { it.leadSourceId } }
        val eligibility by remember {
            outreachRepo.observeEligibility().orFallback("outreach eligibility", null)
        }.collectAsState(initial = null)
        val online by remember {
            OnlineMonitor.flow(this@MainActivity).orFallback("network monitor", true)
        }.collectAsState(initial = true)
        var outreachMessage by remember { mutableStateOf("") }
        var outreachBusy by remember { mutableStateOf(false) }
        var query by remember { mutableStateOf("") }
        var status by remember { mutableStateOf<String?>(null) } // advanced CRM status filter
        val leads by repo.observeLeads(if (query.isBlank()) null else query, status)
            .collectAsState(initial = emptyList())
        val mode by store.mode.collectAsState(initial = "standalone")
        var progress by remember { mutableStateOf("") }
        var loading by remember { mutableStateOf(false) }
        // Only leads found at/after this search start are shown as "For you".
        var liveSince by remember { mutableStateOf(0L) }
        var livePct by remember { mutableStateOf<Int?>(null) }
        var liveStatus by remember { mutableStateOf<String?>(null) }
        var session by remember { mutableStateOf<String?>(null) }   // active discovery session id
        var workSeen by remember { mutableStateOf(false) }           // a search job existed
        var stopped by remember { mutableStateOf(false) }            // user tapped STOP
        // The flow is rebuilt whenever liveSince changes. A value of 0 means no live search, which
        // gives an empty list.
        val liveLeads by remember(liveSince) {
            if (liveSince > 0L) repo.observeSince(liveSince) else flowOf(emptyList())
        }.collectAsState(initial = emptyList())
        var lastFound by remember { mutableStateOf<String?>(null) }  // newest "for you" lead, for the toast
        var summary by remember { mutableStateOf("") }
        // Line listing any unreadable sources/API hiccups.
        var sourceWarnings by remember { mutableStateOf<List<String>>(emptyList()) }
        // "osm" matches the fallback used when restoring the source mode.
        var sourceMode by remember { mutableStateOf("osm") }
        val excludeSeen by store.excludeSeen.collectAsState(initial = true)
        val requireContact by store.requireContact.collectAsState(initial = true)
        var lastCountry by remember { mutableStateOf("") }
        // The default of 100 matches the fallback used when restoring the limit.
        var leadLimit by remember { mutableStateOf(100) }
        var exporting by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }        // short user-facing line
        var errorDetail by remember { mutableStateOf<String?>(null) }  // expandable technical detail
        var settingsState by remember { mutableStateOf(SettingsUiState(versionLabel = "${UpdateChecker.currentVersionName()} (${UpdateChecker.currentVersionCode()})")) }
        // null = not checked yet, non-null = a newer release exists.
        var updateManifest by remember { mutableStateOf<VersionManifest?>(null) }
        var showUpdateDialog by remember { mutableStateOf(false) }
        var downloadingUpdate by remember { mutableStateOf(false) }
        // mutableIntStateOf holds the percent as a primitive Int, which avoids boxing on every
        // progress tick.
        var downloadPct by remember { mutableIntStateOf(0) }
        var checkingUpdates by remember { mutableStateOf(false) }

        // Load persisted settings once, then check quietly for a newer release.
        LaunchedEffect(Unit) {
            // These restores run in order, before the update check, so the search fields are
            // filled before any dialog or snackbar appears.
            lastCountry = store.lastCountry.orFallback("restore last country", "").first()
            leadLimit = store.leadLimit.orFallback("restore lead limit", 100).first()
            sourceMode = store.sourceMode.orFallback("restore source mode", "osm").first()
            // Show any saved keys as [hidden] so the fields never render blank after restart.
            settingsState = settingsState.copy(
                hubspot = if (keyManager.hubspotKey.isNotBlank()) KeyManager.HIDDEN else "",
                clearbit = if (keyManager.clearbitKey.isNotBlank()) KeyManager.HIDDEN else "",
                openaiKey = if (keyManager.openaiKey.isNotBlank()) KeyManager.HIDDEN else "",
                claudeKey = if (keyManager.claudeKey.isNotBlank()) KeyManager.HIDDEN else "",
            )
            checkingUpdates = true
            // A failed check becomes null here, so no dialog and no message appear at launch.
            // checkingUpdates is reset either way.
            val manifest = runCatching { UpdateChecker.checkForUpdate() }.getOrNull()
            checkingUpdates = false
            if (manifest != null) {
                updateManifest = manifest
                showUpdateDialog = true
                // showSnackbar suspends until the snackbar is dismissed, which is why it comes
                // last in this effect.
                snack.showSnackbar("Update ${manifest.versionName} available")
            }
        }

        // A search still running when the app was closed resumes its live view.
        LaunchedEffect(Unit) {
            val saved = store.liveSession.first()
            // The saved session is used only if no Running state has arrived yet. A live worker
            // update takes precedence over the stored snapshot.
            if (saved != null && !workSeen) {
                workSeen = true
                session = saved.id
                liveSince = saved.startedAt
                livePct = saved.progressPct
                liveStatus = saved.status
            }
        }

        // Map the background engine to the UI: "loading" means the user pressed FIND LEADS and
        // is waiting for results — detected from a single work chain starting→finishing.
        LaunchedEffect(Unit) {
            // The collect never completes while this screen is composed. The work and the result
            // are both tracked by workSeen and stopped: workSeen marks that a search chain was
            // seen running, and stopped marks that the user ended it with STOP.
            SearchProgress.state(this@MainActivity).collect { s ->
                when (s) {
                    is SearchProgress.UiState.Running -> {
                        // Errors are cleared only on the first Running of a chain. Later progress
                        // updates then leave alone an error that was set while the search runs.
                        if (!workSeen) { error = null; errorDetail = null }
                        loading = true; workSeen = true
                        progress = s.status
                        livePct = s.progressPct
                        liveStatus = s.status
                    }
                    SearchProgress.UiState.Idle -> {
                        // After STOP, this branch leaves liveSince, summary and sourceWarnings as
                        // they were. Only a run that ended on its own resets the live view here.
                        if (workSeen && !stopped) {
                            // A search ran to completion.
                            progress = ""
                            session = null
                            liveSince = 0L; lastFound = null; summary = ""; sourceWarnings = emptyList()
                            livePct = null; liveStatus = null
                        }
                        // The flags are reset on every Idle, so the next Running starts a new
                        // chain with workSeen false.
                        loading = false; workSeen = false; stopped = false
                    }
                    else -> Unit
                }
            }
        }

        // Update-available dialog — only shown when there's actually a newer release.
        if (showUpdateDialog) updateManifest?.let { m ->
            UpdateAvailableDialog(
                manifest = m,
                downloading = downloadingUpdate,
                progressPct = downloadPct,
                onConfirm = {
                    scope.launch {
                        // The manifest is read at tap time, and nothing happens if it has been
                        // cleared since the dialog opened.
                        val target = updateManifest ?: return@launch
                        downloadingUpdate = true
                        // Any exception from the progress write is caught inside the callback, so
                        // it never reaches the download.
                        UpdateChecker.downloadAndInstall(this@MainActivity, target) { pct ->
                            runCatching { downloadPct = pct }
                        }.fold(
                            onSuccess = {
                                downloadingUpdate = false
                                showUpdateDialog = false
                                settingsState = settingsState.copy(updateStatus = "Installer launched — follow the prompts.")
                            },
                            onFailure = { e ->
                                downloadingUpdate = false
                                showUpdateDialog = false
                                snack.showSnackbar(e.message ?: "Update download failed.")
                            },
                        )
                    }
                },
                onDismiss = { showUpdateDialog = false },
            )
        }

        val backStack by nav.currentBackStackEntryAsState()
        // Until the back stack has an entry, the route reads as "search", so that tab is
        // highlighted.
        val currentRoute = backStack?.destination?.route ?: "search"
        val bg = Palette.background

        // Navigation for the bottom bar: popUpTo keeps "search" as the back root so the stack
        // never grows, launchSingleTop avoids duplicate destinations on repeat taps, restoreState
        // preserves each tab's scroll/query.
        fun navTo(dest: String) {
            nav.navigate(dest) {
                popUpTo("search") { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }

        Scaffold(
            // Bottom bar is hidden on lead detail screens.
            bottomBar = { if (!currentRoute.startsWith("lead/")) AppBottomBar(currentRoute) { navTo(it) } },
            // Hosts the snackbar so the no-leads + network-error feedback actually renders.
            snackbarHost = { SnackbarHost(snack) },
            containerColor = bg,
        ) { padding ->
            NavHost(navController = nav, startDestination = "search", modifier = Modifier.padding(padding)) {
                composable("search") {
                    val requireEmail by store.requireEmail.collectAsState(initial = false)
                    // Persist the email toggle ahead of every search so the filter applies without
                    // the search path needing the DataStore.
                    LaunchedEffect(requireEmail) { BgCoordinator.requireEmailFilter = requireEmail }
                    SearchScreen(
                        loading = loading,
                        error = error,
                        errorDetail = errorDetail,
                        isOnline = online,
                        sourceMode = sourceMode,
                        contactOnly = requireContact,
                        pastLocations = remember(lastCountry) { PlacesIndex.pastLocationsSorted().ifEmpty { listOfNotNull(lastCountry.takeIf { it.isNotBlank() }) } },
                        eligibleRegions = remember(eligibility) { BgCoordinator.eligibleRegions().take(5) },
                        onToggleContactOnly = {
                            val v = !requireContact
                            scope.launch {
                                store.setRequireContact(v)
                                BgCoordinator.requireContactFilter = v
                                // Re-run the current area at once when enabling; disabling needs no re-run.
                                if (v && !loading && error == null && lastCountry.isNotBlank()) {
                                    launchSearch(lastCountry, leadLimit, sourceMode)
                                }
                            }
                        },
                        // A full search of the current area, expanding through every reachable area/depth.
                        onFullSearch = {
                            val area = lastCountry.ifBlank { runCatching { Schedule.heartbeat(this@MainActivity) }.getOrDefault("your area") }
                            scope.launch { BgCoordinator.startSearch(area, leadLimit, sourceMode, fullSearch = true) }
                        },
                        lastCountry = lastCountry,
                        leadLimit = leadLimit,
                        onSearch = { c -> launchSearch(c, leadLimit, sourceMode) },
                        onLeadLimitChange = { n -> leadLimit = n; scope.launch { store.setLeadLimit(n) } },
                        onOpenMapPicker = { nav.navigate("map_picker") { launchSingleTop = true } },
                        onSetMode = { m -> sourceMode = m; scope.launch { store.setSourceMode(m) } },
                        onRetry = {
                            if (error == null) launchSearch(lastCountry, leadLimit, sourceMode)
                            else { error = null; errorDetail = null }
                        },
                        onStop = {
                            // STOP cancels the worker chain, wipes the progress note, and leaves
                            // the lead list untouched.
                            runCatching { stopped = true; loading = false; progress = ""; livePct = null; liveStatus = null; session = null; lastFound = null; BgCoordinator.stopCurrent(this@MainActivity) }
                                .onFailure { e -> error = "Couldn't stop cleanly — tap Home to reset."; errorDetail = e.stackTraceToString() }
                        },
                        onOpenRecent = { c ->
                            nav.navigate("lead/discovered?segment=${Uri.encode(c)}&q=${Uri.encode(c)}") {
                                // The area is passed as both segment and q. Uri.encode keeps
                                // spaces, & and ? in the name from breaking the route's query
                                // parsing.
                                launchSingleTop = true
                            }
                        },
                        progressNote = progress,
                        summary = summary,
                        sourceWarnings = sourceWarnings,
                        // Always expanded; the toggle callback is a no-op.
                        expanded = true,
                        liveFound = if (loading) (liveLeads.size) else 0,
                        onToggleExpanded = { },
                        liveLeads = if (loading) liveLeads.take(3) else emptyList(),
                        onLiveLeadTap = { id -> nav.navigate("lead/$id") { launchSingleTop = true } },
                        livePct = livePct,
                        liveStatus = liveStatus,
                        onClearError = { error = null; errorDetail = null }
                    )
                }
                // Full-screen discovery view; leads appear while the search runs. Tap a result to view it, or Stop.
                composable("searching") {
                    SearchingScreen(
                        runningStatus = progress,
                        liveLeads = liveLeads,
                        livePct = livePct,
                        liveStatus = liveStatus,
                        onStop = {
                            runCatching { stopped = true; loading = false; progress = ""; livePct = null; liveStatus = null; session = null; lastFound = null; BgCoordinator.stopCurrent(this@MainActivity) }
                            nav.navigate("search") { popUpTo("searching") { inclusive = true } }
                        },
                        onOpenLead = { id -> nav.navigate("lead/$id") { launchSingleTop = true } },
                        onDone = { _ -> nav.navigate("leads") { popUpTo("searching") { inclusive = true } } },
                    )
                }
                composable("lead/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.StringType })) { b ->
                    val id = b.arguments?.getString("id") ?: return@composable
                    // Back leaves the detail screen; with nothing to pop, fall back to the search root.
                    LeadDetailScreen(leadId = id, onBack = {
                        val popped = nav.popBackStack()
                        if (!popped) {
                            // Popping "search" inclusively and then navigating to it leaves
                            // exactly one search entry as the root.
                            nav.navigate("search") { popUpTo("search") { inclusive = true }; launchSingleTop = true }
                        }
                    })
                }
                composable("settings") {
                    SettingsScreen(
                        state = settingsState,
                        mode = mode,
                        checkingUpdates = checkingUpdates,
                        updateMessage = updateManifest?.let { "Update ${it.versionName} available" } ?: settingsState.updateStatus,
                        onCheckForUpdates = {
                            scope.launch {
                                // Unlike the check at launch, failures here are shown.
                                // checkingUpdates is cleared before the fold, so the spinner stops
                                // before the snackbar suspends.
                                checkingUpdates = true
                                val result = runCatching { UpdateChecker.checkForUpdate() }
                                checkingUpdates = false
                                // Both outcomes close the dialog, and a failure is shown as a
                                // snackbar with the exception message when there is one.
                                result.fold(
                                    onSuccess = { manifest ->
                                        if (manifest != null) { updateManifest = manifest; showUpdateDialog = true }
                                        settingsState = settingsState.copy(updateStatus = manifest?.let { "Update ${it.versionName} available" } ?: "You're on the latest version.")
                                    },
                                    onFailure = { e ->
                                        val message = e.message ?: "Update check failed."
                                        settingsState = settingsState.copy(updateStatus = message)
                                        snack.showSnackbar(message)
                                    },
                                )
                            }
                        },
                        exporting = exporting,
                        onSave = { next ->
                            // Persist only real key values — never the [hidden] sentinel — so a
                            // remount can't clobber a saved key.
                            scope.launch {
                                // Blank and [hidden] fields are passed as null. settingsState
                                // advances only when the save succeeds, so a failed save leaves
                                // the previous values on screen.
                                runCatching {
                                    store.saveApiKeys(
                                        KeyManager.ApiKeys(
                                            hubspot = next.hubspot.takeIf { it.isNotBlank() && !KeyManager.isHidden(it) },
                                            clearbit = next.clearbit.takeIf { it.isNotBlank() && !KeyManager.isHidden(it) },
                                            openai = next.openaiKey.takeIf { it.isNotBlank() && !KeyManager.isHidden(it) },
                                            claude = next.claudeKey.takeIf { it.isNotBlank() && !KeyManager.isHidden(it) },
                                        )
                                    )
                                }
                                    .onSuccess { settingsState = next }
                                    .onFailure { snack.showSnackbar("Couldn't save keys.") }
                            }
                        },
                    )
                }
                composable("dashboard") {
                    DashboardScreen(
                        repo = repo,
                        onOpenLead = { id -> nav.navigate("lead/$id") { launchSingleTop = true } },
                        // Quick actions are registered as leads like the live "caught" ones.
                        onSendAction = { name, domain ->
                            nav.navigate("lead/${repo.captureQuickAction(name, domain, "referral", "send")}") { launchSingleTop = true }
                        },
                        onOpenHistory = {
                            // Switch to the Leads tab so the saved-lead history is front and centre.
                            runCatching {
                                // This uses the same options as the bottom bar, so the Leads tab
                                // keeps its saved state.
                                nav.navigate("leads") { popUpTo("search") { saveState = true }; launchSingleTop = true; restoreState = true }
                            }
                        },
                    )
                }
                composable("leads") {
                    LeadsScreen(
                        rows = leads,
                        outreach = outreachMap,
                        isOnline = online,
                        onImportCsv = { csv -> scope.launch { repo.importAll(csv) } },
                        onOpenLead = { id -> nav.navigate("lead/$id") { launchSingleTop = true } },
                        onSaveNote = { id, n -> scope.launch { repo.setNotes(id, n) } },
                        onRecordOutcome = { id, o -> scope.launch { repo.setOutcome(id, o) } },
                        onReenrich = { id -> scope.launch { repo.reenrich(id) } },
                        onRetryNoLeads = { country -> launchSearch(country.replaceFirstChar { it.uppercase() }, leadLimit, sourceMode) },
                        onTestFeedback = { scope.launch { repo.addTestFeedback(); snack.showSnackbar("Test feedback saved") } },
                        onDeleteAll = { scope.launch { repo.deleteAllLeads(); Toast.makeText(this@MainActivity, "All leads deleted", Toast.LENGTH_SHORT).show() } },
                        // Shared filter state.
                        status = status,
                        query = query,
                        onStatusChange = { status = it },
                        onQueryChange = { query = it },
                    )
                }
                composable("map_picker") {
                    MapRegionPicker(onPicked = { payload ->
                        scope.launch { BgCoordinator.startPickedSearch(payload.label, leadLimit, sourceMode, payload.bbox) }
                        nav.navigate("search") {
                            popUpTo("search") { inclusive = true }
                            launchSingleTop = true
                        }
                    })
                }
                // A query's full ranked contact list — tap a card to open the full lead.
                composable("lead/discovered?segment={segment}&q={q}",
                    arguments = listOf(
                        navArgument("segment") { type = NavType.StringType },
                        navArgument("q") { type = NavType.StringType },
                    )) { b ->
                    val segmentName = b.arguments?.getString("segment") ?: ""
                    // q falls back to the segment name, and the segment name falls back to "".
                    val searchQuery = b.arguments?.getString("q") ?: segmentName
                    val contacts by repo.observeContactsForSearch(searchQuery).orFallback(
                        "contacts for $segmentName", emptyList()
                    ).collectAsState(initial = emptyList())
                    DiscoveredScreen(
                        segmentName = segmentName,
                        query = searchQuery,
                        contacts = contacts,
                        isOnline = online,
                        onBack = {
                            val popped = nav.popBackStack()
                            if (!popped) nav.navigate("leads") { launchSingleTop = true }
                        },
                        onOpenLead = { id -> nav.navigate("lead/$id") { launchSingleTop = true } },
                        onSendLetter = { leadId, _ -> nav.navigate("lead/$leadId") { launchSingleTop = true } },
                        onRecordOutcome = { leadId, o -> scope.launch { repo.setOutcome(leadId, o) } },
                    )
                }
            }
        }
    }
}
