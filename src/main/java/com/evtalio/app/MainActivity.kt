/*
 * Hosts the app's Compose UI in one activity. onCreate builds the lead, monitor and outreach
 * repositories and the key store, starts background scheduling jobs, and passes everything to
 * AppRoot. AppRoot creates the screen state in one place and starts launched effects for startup
 * settings, session restore and search-job observation. It passes the same state holders down to
 * AppNavHost, whose destinations read them and write back through small helpers. User actions
 * launch suspend helpers on one composition scope, so results from searches, exports, outreach and
 * settings land in those shared holders. The top-level functions at the end run the update check,
 * write update messages, reload web settings and share files.
 */
package com.evtalio.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.evtalio.app.crash.CrashActivity
import com.evtalio.app.crash.CrashHandler
import com.evtalio.app.crash.orFallback
import com.evtalio.app.data.EligibilityContext
import com.evtalio.app.data.KeyManager
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.MonitorRepository
import com.evtalio.app.data.OutreachEntity
import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.data.PitchPreview
import com.evtalio.app.data.QueuePreview
import com.evtalio.app.data.SearchSessionState
import com.evtalio.app.data.webIssue
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.settings.ServerMode
import com.evtalio.app.ui.AppBottomBar
import com.evtalio.app.ui.AutomationScreen
import com.evtalio.app.ui.DiscoveryStatus
import com.evtalio.app.ui.LeadDetailScreen
import com.evtalio.app.ui.LeadsScreen
import com.evtalio.app.ui.OutreachSettingsContent
import com.evtalio.app.ui.Routes
import com.evtalio.app.ui.SearchScreen
import com.evtalio.app.ui.SettingsScreen
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.app.ui.UpdateAvailableDialog
import com.evtalio.app.ui.outreachSummary
import com.evtalio.app.ui.theme.EvtaLioTheme
import com.evtalio.app.ui.theme.Palette
import com.evtalio.app.update.UpdateCheckResult
import com.evtalio.app.update.UpdateChecker
import com.evtalio.app.update.VersionManifest
import com.evtalio.app.work.MonitorScheduler
import com.evtalio.app.work.OnlineMonitor
import com.evtalio.app.work.OutreachScheduler
import com.evtalio.app.work.SearchWorker
import com.evtalio.core.geo.SearchLocation
import com.evtalio.core.model.Lead
import com.evtalio.core.outreach.OutreachDraft
import com.evtalio.core.outreach.TailorResult
import com.evtalio.core.search.LeadLimit
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * The notification launcher is a field because registerForActivityResult has to be called before
 * the activity reaches the started state. Registering it while the activity is constructed meets
 * that requirement.
 */
class MainActivity : ComponentActivity() {

    // Il risultato viene ignorato: la richiesta serve solo a mostrare il dialogo di sistema.
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Asks for POST_NOTIFICATIONS only when it is a runtime permission and is not yet granted. It
     * is called from the composition effect in onCreate and from startSearch, so it can run more
     * than once. Once the permission is granted, every later call stops at the check.
     */
    private fun requestNotificationPermissionOnce() {
        // Below API 33 (TIRAMISU), showing notifications needs no runtime grant, so there is
        // nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        // The launcher's callback discards the answer, so a denial changes nothing else in the
        // app.
        if (!granted) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Startup runs in this order: edge-to-edge styling, the crash check, the repositories,
     * background jobs on lifecycleScope, then setContent. The repositories and the key manager are
     * created once per activity instance and captured by the composition. A configuration change
     * that recreates the activity therefore builds new ones.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge con icone barre di sistema chiare.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.parseColor("#090D16")),
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#090D16")),
        )
        // Se l'ultima esecuzione è finita in crash, mostra subito il dettaglio.
        runCatching {
            // runCatching keeps a failing read of the crash store from stopping startup. When a
            // pending crash exists, CrashActivity is started on top while this activity goes on to
            // build its own UI underneath.
            if (CrashHandler.store(this).pending) {
                startActivity(Intent(this, CrashActivity::class.java))
            }
        }
        val repo = LeadRepository(this)
        val monitorRepo = MonitorRepository(this)
        // The legacy migration runs asynchronously and its errors are swallowed, so a failure
        // leaves startup untouched. The UI does not wait for the migration, so the active-monitor
        // flow collected below may first emit before it completes.
        lifecycleScope.launch {
            runCatching { MonitorScheduler.autoMigrateLegacy(this@MainActivity, monitorRepo) }
        }
        val outreachRepo = OutreachRepository(this)
        lifecycleScope.launch {
            // Garantisce lo scheduling dell'outreach; eventuali errori vengono ignorati.
            runCatching { OutreachScheduler.ensure(this@MainActivity) }
        }
        // KeyManager is built on this same SecureStore instance, which AppRoot also receives. Key
        // handling and the other stored settings therefore go through one object.
        val store = SecureStore(this)
        val keys = KeyManager(store)
        setContent {
            EvtaLioTheme {
                // Chiede il permesso notifiche una volta, quando c'è almeno una ricerca attiva.
                val active by monitorRepo.active.collectAsState(initial = emptyList())
                // wired is held by remember, so it resets when the activity is recreated. If
                // active searches still exist after recreation, the permission request and the
                // reschedule happen again.
                var wired by remember { mutableStateOf(false) }
                // The effect is keyed on the boolean rather than the list. It restarts only when
                // active searches go from none to some or back, not on every change to the list's
                // contents.
                LaunchedEffect(active.isNotEmpty()) {
                    if (active.isNotEmpty() && !wired) {
                        wired = true
                        requestNotificationPermissionOnce()
                        // Because wired is set first, reschedule runs at most once per composition
                        // lifetime: on the first change to a non-empty active list.
                        MonitorScheduler.reschedule(this@MainActivity)
                    }
                }
                // AppRoot receives all six dependencies as parameters and creates none of them
                // itself.
                AppRoot(repo = repo, store = store, keys = keys, activity = this@MainActivity, outreach = outreachRepo, monitor = monitorRepo)
            }
        }
    }

    // Main screen: remembered state, collected flows, launched effects, the update dialog,
    // and the scaffold with its navigation bar and snackbar host.
    @Composable
    private fun AppRoot(
        repo: LeadRepository,
        store: SecureStore,
        keys: KeyManager,
        activity: MainActivity,
        outreach: OutreachRepository,
        monitor: MonitorRepository,
    ) {
        // Everything from here to the effects is created once per AppRoot composition and handed
        // down by reference. Destinations mutate these holders rather than keeping copies.
        val nav = rememberNavController()
        val snack = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        // Each flow is wrapped in remember so the same flow instance is collected across
        // recompositions. Without it, every recomposition would build and subscribe a new flow.
        val outreachSettings = remember {
            store.outreach.orFallback("settings", OutreachSettings())
        }.collectAsState(initial = OutreachSettings())
        // outreachMap below is recomputed only when the collected row list changes. Lookups by
        // leadSourceId stay cheap between queue emissions.
        val outreachRows by remember {
            outreach.observeQueue().orFallback("outreach queue", emptyList())
        }.collectAsState(initial = emptyList())
        // Queue rows keyed by the lead they belong to.
        val outreachMap = remember(outreachRows) { outreachRows.associateBy { it.leadSourceId } }
        // eligibility starts as null and stays null until the repository emits. LeadsScreen
        // receives that null unchanged.
        val eligibility = remember {
            outreach.observeEligibility().orFallback("outreach eligibility", null)
        }.collectAsState(initial = null)
        // online starts as true, so the app treats itself as online until the network monitor
        // reports otherwise.
        val online = remember {
            OnlineMonitor.flow(activity).orFallback("network monitor", true)
        }.collectAsState(initial = true)
        val outreachMessage = remember { mutableStateOf("") }
        val outreachBusy = remember { mutableStateOf(false) }
        // query and status key the remember on the leads flow. Changing either one builds a new
        // observeLeads flow, so the list follows the current filters.
        val query = remember { mutableStateOf("") }
        val status = remember { mutableStateOf<String?>(null) } // advanced CRM status filter
        // LeadDao_Impl reads "" as no text filter and null as no status filter.
        val leads = remember(query.value, status.value) { repo.observeLeads(query.value, status.value) }
            .collectAsState(initial = emptyList())
        // mode holds a String with ServerMode.OFFLINE as its first value. The Search and
        // Automation destinations compare it with "server".
        val mode = store.mode.collectAsState(initial = ServerMode.OFFLINE)
        val progress = remember { mutableStateOf("") }
        val loading = remember { mutableStateOf(false) }
        // Only leads found at/after this search start are shown as "For you".
        val liveSince = remember { mutableStateOf(0L) }
        val livePct = remember { mutableStateOf<Float?>(null) }
        val liveStatus = remember { mutableStateOf<DiscoveryStatus?>(null) }
        val session = remember { mutableStateOf<SearchSessionState?>(null) } // active discovery session
        val workSeen = remember { mutableStateOf(false) }           // a search job existed
        val stopped = remember { mutableStateOf(false) }            // user tapped STOP
        // While liveSince is 0, no observeSince query runs and the list stays empty. startSearch
        // sets liveSince to the run's start millis, which rebuilds the flow so it returns leads
        // stored from that moment on.
        val liveLeads = remember(liveSince.value) {
            if (liveSince.value > 0L) repo.observeSince(liveSince.value) else flowOf(emptyList())
        }.collectAsState(initial = emptyList())
        val lastFound = remember { mutableStateOf<Int?>(null) }
        val summary = remember { mutableStateOf("") }
        // Line listing any unreadable sources/API hiccups.
        val sourceWarnings = remember { mutableStateOf<List<String>>(emptyList()) }
        // sourceMode, lastCountry and leadLimit begin at fixed defaults here. loadStartupSettings
        // receives all three holders when it runs at startup.
        val sourceMode = remember { mutableStateOf("osm") }
        // excludeSeen and requireContact come straight from the store. Their toggles show in the
        // UI only after the store write emits, whereas source, country and limit are set locally
        // first.
        val excludeSeen = store.excludeSeen.collectAsState(initial = true)
        val requireContact = store.requireContact.collectAsState(initial = true)
        val lastCountry = remember { mutableStateOf("") }
        val leadLimit = remember { mutableStateOf(LeadLimit.DEFAULT) }
        val exporting = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf<String?>(null) }        // short user-facing line
        val errorDetail = remember { mutableStateOf<String?>(null) }  // expandable technical detail
        // The version label is built once from the running app's version name and version code, in
        // the form "name (code)".
        val settingsState = remember { mutableStateOf(SettingsUiState(appVersionLabel = "${UpdateChecker.currentVersionName()} (${UpdateChecker.currentVersionCode()})")) }
        // null = not checked yet, non-null = a newer release exists.
        val updateManifest = remember { mutableStateOf<VersionManifest?>(null) }
        val showUpdateDialog = remember { mutableStateOf(false) }
        val downloadingUpdate = remember { mutableStateOf(false) }
        // downloadPct holds the percentage of the current download. startDownloadAndInstall resets
        // it to 0 at the start of each attempt.
        val downloadPct = remember { mutableIntStateOf(0) }
        val checkingUpdates = remember { mutableStateOf(false) }

        // Load persisted settings once, then check quietly for a newer release.
        LaunchedEffect(Unit) {
            // A Unit key runs this once per composition of AppRoot; a recreated activity runs it
            // again.
            loadStartupSettings(
                store, keys, lastCountry, leadLimit, sourceMode, settingsState, snack,
                checkingUpdates, updateManifest, showUpdateDialog,
            )
        }

        // A search still running when the app was closed resumes its live view.
        LaunchedEffect(Unit) {
            // The three Unit-keyed effects run as separate coroutines, so neither the session
            // restore nor the job observer waits for settings to finish loading.
            SavedSessionRestore(store, workSeen, session, liveSince, livePct, liveStatus).run()
        }

        // Map the background search job to the UI: loading, progress, live numbers, and the
        // result or error of the run.
        LaunchedEffect(Unit) {
            // This long-running collector writes to the holders that startSearch clears before
            // each enqueue and that SavedSessionRestore fills at launch. The search screen shows
            // whatever it last wrote.
            WorkInfoObserver(
                activity, loading, progress, liveSince, workSeen, session, livePct, liveStatus,
                stopped, error, errorDetail, lastFound, summary, sourceWarnings,
            ).run()
        }

        // Update-available dialog — only shown when there's actually a newer release.
        if (showUpdateDialog.value) updateManifest.value?.let { m ->
            UpdateAvailableDialog(
                manifest = m,
                downloading = downloadingUpdate.value,
                progressPct = downloadPct.intValue,
                onUpdate = {
                    runUpdateFlow(scope, updateManifest, snack, downloadingUpdate, downloadPct, showUpdateDialog, settingsState)
                },
                onLater = { showUpdateDialog.value = false },
            )
        }

        // Before any entry is on the back stack, the route falls back to Search, which is also the
        // NavHost's start destination.
        val backStack by nav.currentBackStackEntryAsState()
        val currentRoute = backStack?.destination?.route ?: Routes.Search
        val bg = Palette.background

        // The scaffold's inner padding goes to AppNavHost, which applies it and consumes those
        // insets. The bottom-bar check depends on detail routes beginning with "lead/"; a
        // Routes.LeadDetail pattern that no longer began that way would show the bar on detail
        // screens.
        Scaffold(
            // Bottom bar is hidden on lead detail screens.
            bottomBar = { if (!currentRoute.startsWith("lead/")) AppBottomBar(currentRoute) { navTo(nav, it) } },
            // Hosts the snackbar so the no-leads + network-error feedback actually renders.
            snackbarHost = { SnackbarHost(snack) },
            containerColor = bg,
        ) { padding ->
            AppNavHost(
                nav, requireContact, excludeSeen, liveLeads, mode, scope, store, leads, online, eligibility,
                outreachSettings, repo, outreachMap, outreach, monitor, keys,
                loading, progress, error, errorDetail, lastFound, summary, sourceWarnings,
                settingsState, sourceMode, leadLimit, livePct, liveStatus, liveSince, stopped, lastCountry,
                snack, session, query, status, exporting, checkingUpdates, outreachMessage, outreachBusy,
                updateManifest, showUpdateDialog, padding,
            )
        }
    }

    /**
     * If this app may not install packages, it opens the system screen for that permission, asks
     * the user to retry, and returns without downloading. Otherwise downloadingUpdate stays true
     * for the whole try block, and finally clears it whether the download and installer hand-off
     * succeeded or failed. The dialog closes only after installApk returns. On an exception it
     * stays open, and the error goes both to the snackbar and to the settings message.
     */
    internal suspend fun startDownloadAndInstall(snack: SnackbarHostState, downloadingUpdate: MutableState<Boolean>, downloadPct: MutableIntState, showUpdateDialog: MutableState<Boolean>, settingsState: MutableState<SettingsUiState>, manifest: VersionManifest) {
        if (!UpdateChecker.canRequestInstall(this@MainActivity)) {
            startActivity(UpdateChecker.intentToAllowInstalls(this@MainActivity))
            snack.showSnackbar("Allow installs from this app in system settings, then tap Update again")
            return
        }
        downloadingUpdate.value = true
        // Progress is reset before each attempt, so a retry after a failure does not start from
        // the old percentage.
        downloadPct.value = 0
        try {
            // UpdateChecker.downloadApk checks the URL against its https allowlist and writes
            // filesDir/updates, reporting progress as a percentage.
            val apk = downloadApkFile(this@MainActivity, manifest, downloadPct)
            UpdateChecker.installApk(this@MainActivity, apk)
            showUpdateDialog.value = false
            applyUpdateMessage(settingsState, "Installer opened. Confirm to finish updating.")
        } catch (e: Exception) {
            // showSnackbar suspends until the snackbar is dismissed. The settings message below is
            // therefore written only afterwards, and downloadingUpdate stays true until then. A
            // null exception message falls back to "Download failed".
            snack.showSnackbar(e.message ?: "Download failed")
            applyUpdateMessage(settingsState, e.message ?: "Download failed")
        } finally {
            downloadingUpdate.value = false
        }
    }

    /**
     * The manifest is read when the coroutine runs, not when Update was tapped. If it has become
     * null in between, the coroutine returns without doing anything.
     */
    private fun runUpdateFlow(scope: CoroutineScope, updateManifest: MutableState<VersionManifest?>, snack: SnackbarHostState, downloadingUpdate: MutableState<Boolean>, downloadPct: MutableIntState, showUpdateDialog: MutableState<Boolean>, settingsState: MutableState<SettingsUiState>) {
        scope.launch {
            val m = updateManifest.value ?: return@launch
            startDownloadAndInstall(snack, downloadingUpdate, downloadPct, showUpdateDialog, settingsState, m)
        }
    }

    /**
     * Used for tab-style navigation. It pops back to Search while saving the state of the popped
     * screens, avoids stacking a second copy of the target, and restores the target's saved state.
     * Switching tabs and back therefore returns each tab as it was left.
     */
    private fun navTo(nav: NavHostController, route: String) {
        nav.navigate(route) { popUpTo(Routes.Search) { saveState = true }; launchSingleTop = true; restoreState = true }
    }

    private fun backStackEntry(backStack: State<NavBackStackEntry?>): NavBackStackEntry? {
        return backStack.value
    }

    @Composable
    private fun AppNavHost(
        nav: NavHostController, requireContact: State<Boolean>, excludeSeen: State<Boolean>,
        liveLeads: State<List<Lead>>, mode: State<String>, scope: CoroutineScope, store: SecureStore,
        leads: State<List<Lead>>, online: State<Boolean>, eligibility: State<EligibilityContext?>,
        outreachSettings: State<OutreachSettings>, repo: LeadRepository,
        outreachMap: Map<String, OutreachEntity>,
        outreachRepo: OutreachRepository, monitorRepo: MonitorRepository, keyManager: KeyManager,
        searchLoading: MutableState<Boolean>, searchProgress: MutableState<String>, searchError: MutableState<String?>,
        searchErrorDetail: MutableState<String?>, lastFound: MutableState<Int?>, discoverySummary: MutableState<String>,
        discoveryWarnings: MutableState<List<String>>,
        settingsState: MutableState<SettingsUiState>, sourceMode: MutableState<String>, leadLimit: MutableState<Int>,
        livePct: MutableState<Float?>, liveStatus: MutableState<DiscoveryStatus?>,
        liveSince: MutableState<Long>, stopped: MutableState<Boolean>, lastCountry: MutableState<String>,
        snackbarHost: SnackbarHostState,
        session: MutableState<SearchSessionState?>,
        query: MutableState<String>, status: MutableState<String?>,
        exporting: MutableState<Boolean>, checkingUpdates: MutableState<Boolean>,
        outreachMessage: MutableState<String>, outreachBusy: MutableState<Boolean>,
        updateManifest: MutableState<VersionManifest?>, showUpdateDialog: MutableState<Boolean>,
        pad: PaddingValues,
    ) {
        // The modifier order matters. padding applies the scaffold insets, consumeWindowInsets
        // marks them as handled for the children, and imePadding then adds only the part of the
        // keyboard inset that is not already consumed.
        NavHost(
            navController = nav,
            startDestination = Routes.Search,
            modifier = Modifier.padding(pad).consumeWindowInsets(pad).imePadding(),
        ) {
            // Limit, source type and country update local state at once and then persist in the
            // background. excludeSeen and requireContact only persist, and their new values come
            // back through the store flows.
            composable(Routes.Search) {
                SearchScreen(
                    loading = searchLoading.value,
                    progress = searchProgress.value,
                    errorMessage = searchError.value,
                    errorDetail = searchErrorDetail.value,
                    lastFound = lastFound.value,
                    onSearch = { niche, location, filter, sources, limit ->
                        startSearch(
                            scope, this@MainActivity, searchLoading, snackbarHost, session, searchError, searchErrorDetail,
                            lastFound, stopped, livePct, liveStatus, liveSince, discoverySummary, discoveryWarnings,
                            niche, location, filter, sources, limit,
                        )
                    },
                    onCancel = { SearchWorker.cancel(this@MainActivity) },
                    onOpenLeads = { navTo(nav, Routes.Leads) },
                    discoverySummary = discoverySummary.value, discoveryWarnings = discoveryWarnings.value,
                    webIssue = settingsState.value.web.webIssue(), nativeSearch = settingsState.value.web.active == "brave",
                    sourceType = sourceMode.value,
                    leadLimit = leadLimit.value,
                    onLeadLimitChange = { n -> leadLimitChanged(scope, leadLimit, store, n) },
                    onSourceTypeChange = { m -> sourceModeChanged(scope, sourceMode, store, m) },
                    onOpenSettings = { navTo(nav, Routes.Settings) },
                    serverMode = mode.value == "server",
                    lastCountry = lastCountry.value,
                    onCountryChange = { code -> countryChanged(scope, lastCountry, store, code) },
                    excludeSeen = excludeSeen.value,
                    onExcludeSeenChange = { v -> persistExcludeSeen(scope, store, v) },
                    requireContact = requireContact.value,
                    onRequireContactChange = { v -> persistContactFlag(scope, store, v) },
                    liveLeads = liveLeads.value,
                    livePct = livePct.value, liveStatus = liveStatus.value, liveSince = liveSince.value,
                    stopped = stopped.value,
                    onOpenLead = { leadId -> nav.navigate(Routes.leadDetail(leadId)) },
                )
            }
            // The destination's AnimatedContentScope is passed on for the outreach helpers.
            composable(Routes.Leads) {
                // Reading the state holders inside LeadsDestination, not here, keeps
                // recompositions from their changes inside that destination.
                LeadsDestination(
                    repo, outreachRepo, this@MainActivity, store, nav, leads, requireContact, query, status,
                    outreachMap, exporting, online, eligibility, outreachSettings, settingsState, snackbarHost, this, scope,
                )
            }
            // Routes.leadDetail(leadId) must build a path that fits this pattern. The id is parsed
            // as a Long, so a path with a non-numeric id matches no destination. The entry carries
            // the parsed id to LeadDetailDestination.
            composable(Routes.LeadDetail, arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                LeadDetailDestination(repo, nav, scope, leads, snackbarHost, entry)
            }
            // mode is read on each recomposition, so a server-mode change made in Settings updates
            // this screen's serverMode flag.
            composable(Routes.Automation) { entry ->
                AutomationDestination(repo, nav, monitorRepo, mode, entry)
            }
            // settingsRoute is a NavGraphBuilder extension, so it adds the Settings destination to
            // this same graph.
            settingsRoute(
                scope, store, keyManager, sourceMode, outreachRepo, outreachSettings, outreachMessage, outreachBusy,
                settingsState, checkingUpdates, updateManifest, showUpdateDialog, snackbarHost,
            )
        }
    }

    /** "Leads" tab destination — wired to the detail/export actions and the outreach section. */
    @Composable
    private fun LeadsDestination(
        repo: LeadRepository,
        outreachRepo: OutreachRepository,
        activity: MainActivity,
        store: SecureStore,
        nav: NavHostController,
        leads: State<List<Lead>>,
        requireContact: State<Boolean>,
        query: MutableState<String>,
        status: MutableState<String?>,
        outreachMap: Map<String, OutreachEntity>,
        exporting: MutableState<Boolean>,
        online: State<Boolean>,
        eligibility: State<EligibilityContext?>,
        outreachSettings: State<OutreachSettings>,
        settingsState: MutableState<SettingsUiState>,
        snack: SnackbarHostState,
        animated: AnimatedContentScope,
        scope: CoroutineScope,
    ) {
        // Every value is read from its holder during this composition, so LeadsScreen recomposes
        // when any of them changes. The callbacks launch on the scope remembered by AppRoot. Work
        // they start keeps running after the user leaves the Leads tab and is cancelled only when
        // AppRoot leaves composition.
        LeadsScreen(
            leads = leadsOf(leads),
            query = queryOf(query),
            status = statusOf(status),
            isExporting = isExporting(exporting),
            requireContact = requireContact(requireContact),
            onRequireContactChange = { checked ->
                persistContactFlag(scope, store, checked)
            },
            onQueryChange = { text -> setQuery(query, text) },
            onStatusChange = { label -> setStatus(status, label) },
            onLeadClick = { id -> nav.navigate(Routes.leadDetail(id)) },
            onExportShown = { shown, fileName ->
                exportLeads(scope, snack, exporting, repo, activity, shown, fileName)
            },
            onExportAll = { exportAllLeads(scope, snack, exporting, activity, repo) },
            outreachMap = outreachMap,
            isOnline = isOnline(online),
            eligibility = eligibilityOf(eligibility),
            settings = outreachSettingsOf(outreachSettings),
            loadQueuePlan = queuePlanLoader(animated, outreachRepo),
            onStartOutreach = { picked -> startOutreach(scope, outreachRepo, snack, picked) },
            onResetQueue = { resetOutreach(scope, outreachRepo, snack) },
            onOpenSettings = { navTo(nav, Routes.Settings) },
            aiKeyConfigured = settingsStateOf(settingsState).web.aiKeyConfigured,
            loadPitchPreview = pitchPreviewLoader(animated, outreachRepo),
            tailorDraft = draftTailor(animated, outreachRepo),
            onSaveDraft = { lead, draft -> saveDraft(scope, outreachRepo, snack, lead, draft) },
        )
    }

    /**
     * Writes the require-contact flag without touching local state. The checkbox follows once
     * store.requireContact emits the new value.
     */
    private fun persistContactFlag(scope: CoroutineScope, store: SecureStore, v: Boolean) {
        scope.launch { setRequireContact(store, v) }
    }

    private fun startOutreach(
        scope: CoroutineScope,
        outreachRepo: OutreachRepository,
        snack: SnackbarHostState,
        picked: List<Lead>,
    ) {
        // queueEmails receives the picked leads and the snackbar host; the coroutine outlives the
        // confirmation sheet that triggered it.
        scope.launch { queueEmails(outreachRepo, picked, snack) }
    }

    private fun resetOutreach(scope: CoroutineScope, outreachRepo: OutreachRepository, snack: SnackbarHostState) {
        scope.launch { cancelScheduledEmails(outreachRepo, snack) }
    }

    private fun saveDraft(
        scope: CoroutineScope,
        outreachRepo: OutreachRepository,
        snack: SnackbarHostState,
        lead: Lead,
        draft: OutreachDraft,
    ) {
        // SaveDraftCoroutine is built with its inputs and then invoked, so the save runs inside
        // the launched coroutine rather than on the caller's thread.
        scope.launch { SaveDraftCoroutine(outreachRepo, lead, draft, snack)() }
    }

    private fun exportLeads(
        scope: CoroutineScope, snack: SnackbarHostState, exporting: MutableState<Boolean>,
        repo: LeadRepository, activity: MainActivity,
        shown: List<Lead>, fileName: String,
    ) {
        // exporting is passed along so the export coroutine can drive the busy flag that
        // LeadsScreen shows through isExporting.
        scope.launch { CsvExportCoroutine(snack, exporting, repo, shown, activity, fileName)() }
    }

    private fun exportAllLeads(
        scope: CoroutineScope, snack: SnackbarHostState, exporting: MutableState<Boolean>,
        activity: MainActivity, repo: LeadRepository,
    ) {
        // Unlike the CSV path, no shown list is passed here; the PDF coroutine gets the repository
        // instead.
        scope.launch { PdfExportCoroutine(snack, exporting, activity, repo)() }
    }

    private fun leadLimitChanged(scope: CoroutineScope, leadLimit: MutableState<Int>, store: SecureStore, n: Int) {
        // The local value changes first so the picker shows the new limit immediately; the save
        // follows in the background.
        setLeadLimit(leadLimit, n)
        scope.launch { saveLastLimit(store, n) }
    }

    private fun persistExcludeSeen(scope: CoroutineScope, store: SecureStore, v: Boolean) {
        // Like persistContactFlag, this writes only to the store; the toggle follows the store
        // flow.
        scope.launch { setExcludeSeen(store, v) }
    }

    private fun persistContactFlagAgain(scope: CoroutineScope, store: SecureStore, v: Boolean) {
        scope.launch { setRequireContactAgain(store, v) }
    }

    private fun countryChanged(
        scope: CoroutineScope,
        lastCountry: MutableState<String>,
        store: SecureStore,
        code: String,
    ) {
        // Same pattern as the lead limit: local state first, then a background save of the code.
        setLastCountry(lastCountry, code)
        scope.launch { saveLastCountry(store, code) }
    }

    private fun sourceModeChanged(
        scope: CoroutineScope,
        sourceMode: MutableState<String>,
        store: SecureStore,
        m: String,
    ) {
        // Same pattern: the selected source mode shows at once, and saveLastSources stores it
        // afterwards.
        setSourceMode(sourceMode, m)
        scope.launch { saveLastSources(store, m) }
    }

    /** Core start logic (the guard + session priming + enqueue). */
    private fun startSearch(
        scope: CoroutineScope,
        activity: MainActivity,
        loading: MutableState<Boolean>,
        snack: SnackbarHostState,
        session: MutableState<SearchSessionState?>,
        error: MutableState<String?>,
        errorDetail: MutableState<String?>,
        lastFound: MutableState<Int?>,
        stopped: MutableState<Boolean>,
        livePct: MutableState<Float?>,
        liveStatus: MutableState<DiscoveryStatus?>,
        liveSince: MutableState<Long>,
        summary: MutableState<String>,
        warnings: MutableState<List<String>>,
        niche: String,
        location: SearchLocation,
        filter: String,
        sources: Set<String>,
        limit: Int,
    ) {
        // A search that is already loading is not restarted. A snackbar is shown instead, and the
        // running job carries on.
        if (isLoading(loading)) {
            scope.launch { showReconnectSnackbar(snack) }
            return
        }
        // Per-run results are cleared before enqueuing, so nothing from the previous run shows
        // beside the new one.
        setSession(session, null)
        setError(error, null)
        setErrorDetail(errorDetail, null)
        setLastFound(lastFound, null)
        setStopped(stopped, false)
        setLivePct(livePct, null)
        setLiveStatus(liveStatus, null)
        // The same timestamp goes to liveSince and to SearchWorker.enqueue, so the live list and
        // the job agree on when this run began. Leads stored at or after that millisecond show as
        // this run's results.
        val now = System.currentTimeMillis()
        setLiveSince(liveSince, now)
        setSummary(summary, "")
        setWarnings(warnings, emptyList())
        // The permission is asked here as well as in onCreate's effect, because a first search may
        // come before any monitor is active.
        activity.requestNotificationPermissionOnce()
        SearchWorker.enqueue(
            activity, niche, location, filter, sources, now, limit,
        )
    }

    // State accessors and setters of the leads route and the search start.
    private fun outreachSettingsOf(outreachSettings: State<OutreachSettings>): OutreachSettings = outreachSettings.value
    private fun eligibilityOf(eligibility: State<EligibilityContext?>): EligibilityContext? = eligibility.value
    private fun isOnline(online: State<Boolean>): Boolean = online.value
    private fun queryOf(query: MutableState<String>): String = query.value
    private fun setQuery(query: MutableState<String>, value: String) { query.value = value }
    private fun statusOf(status: MutableState<String?>): String? = status.value
    private fun setStatus(status: MutableState<String?>, value: String?) { status.value = value }
    /**
     * Reading value inside a helper that is called during composition still subscribes the calling
     * composable, so LeadsScreen recomposes when the lead list changes.
     */
    private fun leadsOf(leads: State<List<Lead>>): List<Lead> = leads.value
    private fun isLoading(loading: MutableState<Boolean>): Boolean = loading.value
    private fun setLiveSince(liveSince: MutableState<Long>, value: Long) { liveSince.value = value }
    private fun setLivePct(livePct: MutableState<Float?>, value: Float?) { livePct.value = value }
    private fun setLiveStatus(liveStatus: MutableState<DiscoveryStatus?>, value: DiscoveryStatus?) { liveStatus.value = value }
    private fun setSession(session: MutableState<SearchSessionState?>, value: SearchSessionState?) { session.value = value }
    private fun setStopped(stopped: MutableState<Boolean>, value: Boolean) { stopped.value = value }
    private fun setLastFound(lastFound: MutableState<Int?>, value: Int?) { lastFound.value = value }
    private fun setSummary(summary: MutableState<String>, value: String) { summary.value = value }
    private fun setWarnings(warnings: MutableState<List<String>>, value: List<String>) { warnings.value = value }
    private fun setSourceMode(sourceMode: MutableState<String>, value: String) { sourceMode.value = value }
    private fun requireContact(requireContact: State<Boolean>): Boolean = requireContact.value
    private fun setLastCountry(lastCountry: MutableState<String>, value: String) { lastCountry.value = value }
    private fun setLeadLimit(leadLimit: MutableState<Int>, value: Int) { leadLimit.value = value }
    private fun isExporting(exporting: MutableState<Boolean>): Boolean = exporting.value
    private fun setError(error: MutableState<String?>, value: String?) { error.value = value }
    private fun setErrorDetail(errorDetail: MutableState<String?>, value: String?) { errorDetail.value = value }
    private fun settingsStateOf(settingsState: MutableState<SettingsUiState>): SettingsUiState = settingsState.value

    // The leads screen's outreach loaders: the queue plan for the confirmation sheet, and the
    // pitch preview and AI tailoring for the pitch editor.
    private fun queuePlanLoader(animated: AnimatedContentScope, outreachRepo: OutreachRepository): suspend (Int) -> QueuePreview? =
        QueuePreviewCoroutine(animated, outreachRepo)::invoke
    /**
     * Each loader is a suspend lambda that closes over the scope and the repository; LeadsScreen
     * decides when to call it and with which lead.
     */
    private fun pitchPreviewLoader(animated: AnimatedContentScope, outreachRepo: OutreachRepository): suspend (Lead) -> PitchPreview? =
        { lead -> previewDraft(animated, outreachRepo, lead) }
    private fun draftTailor(animated: AnimatedContentScope, outreachRepo: OutreachRepository): suspend (Lead, OutreachDraft) -> TailorResult? =
        { lead, draft -> tailorDraft(animated, outreachRepo, lead, draft) }

    // ---- Lead detail -------------------------------------------------------
    // Resolves the lead for the route param from the discover feed (cached) or a
    // one-shot repo query, then renders the screen wired to the repository.

    @Composable
    private fun AnimatedContentScope.LeadDetailDestination(
        repo: LeadRepository,
        nav: NavHostController,
        scope: CoroutineScope,
        leads: State<List<Lead>>,
        snack: SnackbarHostState,
        entry: NavBackStackEntry,
    ) {
        // The !! depends on this destination declaring id as a LongType argument, which AppNavHost
        // does in its composable call.
        val id = entry.arguments!!.getLong("id")
        // The first value comes from the already collected lead list, so a lead visible under
        // Leads shows at once. It is null when the current filters hide that lead. remember has no
        // key, so LaunchedEffect(id) is what refreshes it.
        val leadState = remember {
            mutableStateOf(leadsFrom(leads).firstOrNull { it.id == id })
        }
        val lead by leadState
        // Runs on entry and again whenever id changes; loadLead receives the holder to write the
        // loaded lead into.
        LaunchedEffect(id) {
            loadLead(repo, id, leadState)
        }
        // The callbacks are remembered against what they capture, so LeadDetailScreen gets the
        // same lambda instances across recompositions. The trailing Unit gives each lambda the
        // return type the screen expects.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onCall = remember(this@MainActivity) { { phone: String ->
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
            Unit
        } }
        val onWhatsApp = remember(this@MainActivity) { { phone: String ->
            val n = phone.filter { it.isDigit() || it == '+' }
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${n.trimStart('+')}")))
            Unit
        } }
        val onEmail = remember(this@MainActivity) { { email: String ->
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
            Unit
        } }
        val onLink = remember(this@MainActivity) { { url: String ->
            val u = if (url.startsWith("http")) url else "https://$url"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
            Unit
        } }
        val onStatusChange = remember(scope, repo, id) { { status: String ->
            scope.launch { updateLeadStatus(repo, id, status, leadState) }
            Unit
        } }
        // deleteLead receives nav along with the id, and runs on the shared scope so it is not
        // cancelled when this destination leaves composition.
        val onDelete = remember(scope, repo, id, nav) { {
            scope.launch { deleteLead(repo, id, nav) }
            Unit
        } }
        val onDoNotContact = remember(scope, repo, id) { {
            scope.launch { addLeadToDoNotContact(repo, id, snack) }
            Unit
        } }
        LeadDetailScreen(lead, onBack, onCall, onWhatsApp, onEmail, onLink, onStatusChange, onDelete, onDoNotContact)
    }

    // ---- Automation --------------------------------------------------------
    // The automation screen; its settings shortcut navigates to Settings.

    @Composable
    private fun AnimatedContentScope.AutomationDestination(
        repo: LeadRepository,
        nav: NavHostController,
        monitorRepo: MonitorRepository,
        mode: State<String>,
        entry: NavBackStackEntry,
    ) {
        // modeFrom reads the state during composition, so isServer updates when the stored mode
        // changes.
        val isServer = modeFrom(mode) == "server"
        val onSettings = remember(nav) { { navTo(nav, Routes.Settings); Unit } }
        AutomationScreen(
            serverMode = isServer,
            repo = repo,
            onOpenSettings = onSettings,
            monitors = monitorRepo,
        )
    }

    private fun leadsFrom(leads: State<List<Lead>>): List<Lead> = leads.value
    private fun modeFrom(mode: State<String>): String = mode.value

    // settingsRoute owns no state: the scope, stores and every state holder come from its caller.
    // Settings destination: AI and provider keys, web settings, update checks and the outreach section.
    private fun NavGraphBuilder.settingsRoute(
        scope: CoroutineScope,
        store: SecureStore,
        keyManager: KeyManager,
        sourceMode: MutableState<String>,
        outreachRepo: OutreachRepository,
        outreachSettings: State<OutreachSettings>,
        outreachMessage: MutableState<String>,
        outreachBusy: MutableState<Boolean>,
        settingsState: MutableState<SettingsUiState>,
        checkingUpdates: MutableState<Boolean>,
        updateManifest: MutableState<VersionManifest?>,
        showUpdateDialog: MutableState<Boolean>,
        snack: SnackbarHostState,
    ) {
        // These reads happen at the top of the destination, so Settings recomposes when the
        // settings state, the checking flag or the outreach settings change.
        composable(Routes.Settings) {
            val currentSettings = settingsState.value
            val checking = checkingUpdates.value
            val currentOutreach = outreachSettings.value
            // Web settings are written into settingsState before the save is launched, so the
            // screen shows them while saveProviderSettings runs. The other save actions update the
            // state through their own helpers. Outreach secrets passed in as null become empty
            // strings before they reach the outreach helpers.
            SettingsScreen(
                settings = currentSettings,
                onSaveAi = { ui, aiKey, token -> scope.launch { saveSettingsAndReload(store, ui, aiKey, token, settingsState, keyManager) } },
                onTestAiKey = { aiKey -> scope.launch { checkAiKey(aiKey, store, settingsState) } },
                onCheckUpdates = { scope.launch { checkForUpdates(snack, checkingUpdates, settingsState, updateManifest, showUpdateDialog) } },
                checkingUpdates = checking,
                onSaveProviderKey = { providerId, rawKey -> scope.launch { SaveKeyAction(providerId, keyManager, store, rawKey, settingsState, sourceMode)() } },
                onClearProviderKey = { providerId -> scope.launch { RemoveKeyAction(keyManager, store, providerId, settingsState)() } },
                onTestProvider = { providerId -> scope.launch { TestKeyAction(providerId, keyManager, store, settingsState)() } },
                onSaveWebSettings = { web -> settingsState.value = settingsState.value.copy(web = web); scope.launch { saveProviderSettings(keyManager, store, web, snack) } },
                outreachSummary = outreachSummary(currentOutreach),
                outreachContent = {
                    OutreachSettingsContent(
                        saved = outreachSettings.value,
                        message = outreachMessage.value,
                        busy = outreachBusy.value,
                        onSave = { draft, smtpPassword, resendKey ->
                            scope.launch { saveOutreachSettings(store, draft, smtpPassword.orEmpty(), resendKey.orEmpty(), outreachMessage, this@MainActivity) }
                        },
                        onTest = { draft, smtpPassword, resendKey ->
                            scope.launch { sendOutreachTest(outreachRepo, draft, smtpPassword.orEmpty(), resendKey.orEmpty(), outreachBusy, outreachMessage) }
                        },
                        onRemoveSecret = { resend ->
                            scope.launch { removeOutreachSecret(store, resend, outreachMessage) }
                        },
                        aiReady = settingsState.value.web.aiKeyConfigured,
                    )
                },
            )
        }
    }
}

// Runs the update check and reports its outcome to the settings state,
// the update dialog and, when started from settings, the snackbar.
internal suspend fun runUpdateCheck(
    snack: SnackbarHostState,
    checkingUpdatesState: MutableState<Boolean>,
    settingsState: MutableState<SettingsUiState>,
    updateManifestState: MutableState<VersionManifest?>,
    showUpdateDialogState: MutableState<Boolean>,
    fromSettings: Boolean,
) {
    // With fromSettings false, only an available update has a visible effect, through the dialog;
    // up-to-date and failed results change nothing but the checking flag. With fromSettings true,
    // each outcome also writes the settings message, and the up-to-date and failed outcomes show a
    // snackbar.
    setCheckingUpdates(checkingUpdatesState, true)
    if (fromSettings) {
        applyUpdateMessage(settingsState, "Checking...")
    }
    when (val result = UpdateChecker.checkForUpdate()) {
        is UpdateCheckResult.Available -> {
            // The manifest is stored before the dialog flag is set. The dialog in AppRoot renders
            // only when the flag is true and the manifest is non-null.
            setUpdateManifest(updateManifestState, result.manifest)
            setShowUpdateDialog(showUpdateDialogState, true)
            if (fromSettings) {
                applyUpdateMessage(settingsState, "Update ${result.manifest.versionName} available")
            }
        }
        UpdateCheckResult.UpToDate -> {
            if (fromSettings) {
                applyUpdateMessage(
                    settingsState,
                    "App up to date (${UpdateChecker.currentVersionName()})",
                )
                // showSnackbar suspends until dismissal, so checkingUpdates stays true until this
                // snackbar goes away.
                snack.showSnackbar("Already on latest version")
            }
        }
        is UpdateCheckResult.Failed -> {
            if (fromSettings) {
                applyUpdateMessage(settingsState, result.message)
                snack.showSnackbar(result.message)
            }
        }
    }
    setCheckingUpdates(checkingUpdatesState, false)
}

private fun setCheckingUpdates(checkingUpdates: MutableState<Boolean>, value: Boolean) { checkingUpdates.value = value }

private fun setUpdateManifest(updateManifest: MutableState<VersionManifest?>, value: VersionManifest) { updateManifest.value = value }

private fun setShowUpdateDialog(showUpdateDialog: MutableState<Boolean>, value: Boolean) { showUpdateDialog.value = value }

/** The outcome line of the latest update check or download, shown in Settings. */
private fun applyUpdateMessage(settingsState: MutableState<SettingsUiState>, message: String) {
    // copy keeps every other field and produces a new value, so Compose sees the change and
    // recomposes Settings.
    settingsState.value = settingsState.value.copy(updateMessage = message)
}

/**
 * first() takes the mode that is currently stored and stops collecting. The web settings loaded
 * for that mode then replace only the web field of the UI state.
 */
internal suspend fun reloadWeb(keyManager: KeyManager, store: SecureStore, settingsState: MutableState<SettingsUiState>) {
    val s = store.mode.first()
    val ws = keyManager.load(s)
    settingsState.value = settingsState.value.copy(web = ws)
}

/**
 * The file has to sit under a path configured for the provider whose authority is packageName plus
 * ".fileprovider", or getUriForFile throws IllegalArgumentException. The read-permission flag lets
 * the receiving app open the content URI, and the chooser lets the user pick the target app.
 */
internal fun shareFile(activity: MainActivity, file: File, mime: String, title: String) {
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    activity.startActivity(Intent.createChooser(send, title))
}
