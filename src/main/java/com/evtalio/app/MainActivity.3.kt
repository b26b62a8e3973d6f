package com.evtalio.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.evtalio.app.ui.DiscoveryStatus
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.app.update.VersionManifest
import com.evtalio.core.model.Lead
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val vm: EvtaLioViewModel by viewModels()
    private val search: SearchCoordinator by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as EvtaLioApplication
        val settings = app.settings
        val outreach = app.outreach
        val eligibilityEvaluator = app.eligibility
        setContent {
            // Modern Material 3 with a deliberately scoped Lead Radar palette.
            com.evtalio.app.ui.theme.EvtaLioTheme {
                val scope = rememberCoroutineScope()
                val context = androidx.compose.ui.platform.LocalContext.current
                // StateFlow.collectAsState() seeds from the flow's current value.
                val s = settings.settings.collectAsState().value
                val filters = vm.filters.collectAsState().value
                val outreachSettings by outreach.settings.collectAsState()
                val outreachRows by outreach.rows.collectAsState(initial = emptyList())
                val eligibility by eligibilityEvaluator.context.collectAsState()
                val online by app.online.collectAsState()
                var outreachMessage by remember { mutableStateOf("") }
                var outreachBusy by remember { mutableStateOf(false) }
                var query by remember { mutableStateOf("") }
                var status by remember { mutableStateOf("Ready") }
                val leads by vm.filteredLeads.collectAsState()
                val mode by vm.mode.collectAsState()
                var progress by remember { mutableStateOf("Ready") }
                var loading by remember { mutableStateOf(false) }
                var liveSince by remember { mutableStateOf(0L) }
                var livePct by remember { mutableStateOf<Float?>(0f) }
                var liveStatus by remember { mutableStateOf(DiscoveryStatus.Searching) }
                // Foreground discovery is owned by the SearchCoordinator.
                var session by remember { mutableStateOf(search.session.value) }
                var workSeen by remember { mutableStateOf(session.hasWork) }
                // Remember the last completed run so the info bar can distinguish a user stop
                // (partial results, "Stopped") from a real error, and show leads + elapsed time.
                var stopped by remember { mutableStateOf(false) }
                val liveLeads by search.liveLeads.collectAsState()
                var lastFound by remember { mutableStateOf<Int?>(null) }
                var summary by remember { mutableStateOf("") }
                var warnings by remember { mutableStateOf(emptyList<String>()) }
                var sourceMode by remember { mutableStateOf(serverModeDefault(online, s?.dataMode)) }
                val excludeSeen by vm.excludeSeen.collectAsState()
                // Contact-required quick filter lives in the same calm bar.
                val requireContact by vm.requireContact.collectAsState()
                // Last search country, used to scope discovery.
                var lastCountry by remember { mutableStateOf("") }
                var leadLimit by remember { mutableStateOf(60) }
                // Whether an export is being generated.
                var exporting by remember { mutableStateOf(false) }
                var error by remember { mutableStateOf("") }
                var errorDetail by remember { mutableStateOf("") }
                var settingsState by remember { mutableStateOf(SettingsUiState()) }
                var updateManifest by remember { mutableStateOf(VersionManifest(error = "No update data yet")) }
                var showUpdateDialog by remember { mutableStateOf(false) }
                var downloadingUpdate by remember { mutableStateOf(false) }
                var downloadPct by remember { mutableIntStateOf(-1) }
                var checkingUpdates by remember { mutableStateOf(false) }
                /** Apply a remote update message to the settings state. */
                fun applyUpdateMessage(msg: String) { settingsState = settingsState.copy(message = msg) }
                // Self-update: one version check on first open plus the in-screen Updates tab;
                // the Settings sheet carries the full diagnostics.
                val updateClient = remember { GitHubUpdateClient(manifestUrl = BuildConfig.VERSION_MANIFEST_URL, releaseApiUrl = BuildConfig.GITHUB_RELEASES_API_URL) }
                val installer = remember { ApkInstaller(context) }
                // Runtime notification permission on Android 13+.
                val permLauncher = androidx.activity.compose.rememberLauncherForActivityResult(androidx.activity.result.contract.ActivityResultContracts.RequestPermission()) { }
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    if (android.os.Build.VERSION.SDK_INT >= 33 && androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) permLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
                // Lead shown in the detail sheet.
                var detailLead by remember { mutableStateOf<Lead?>(null) }
                var tab by remember { mutableStateOf(0) }
                var showSettings by remember { mutableStateOf(false) }
                // Show why the search ended as a transient status message (cleared after 4s).
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    vm.searchEndReason.collect { event ->
                        status = "Search ${event.reason.label}"
                        kotlinx.coroutines.delay(4_000)
                        // Only clear if nothing else has replaced the message in the meantime.
                        if (status == "Search ${event.reason.label}") status = "Ready"
                    }
                }
                // One-time version check on the first composition: fetch the manifest; if a
                // newer version is published, surface it via the Updates tab and a dialog.
                // Failure is silent (offline-safe).
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    runCatching { updateClient.fetchManifest() }.onSuccess { m ->
                        if (m.hasUpdate && m.error == null) showUpdateDialog = true
                        updateManifest = m
                    }
                }
                Scaffold(contentWindowInsets = androidx.compose.foundation.layout.WindowInsets(0), topBar = {}, bottomBar = {
                    Column {
                        if (loading) {
                            // Indeterminate progress rail while a search runs.
                            val infinite = androidx.compose.animation.core.rememberInfiniteTransition(label = "rail")
                            val railX by infinite.animateFloat(
                                initialValue = -0.4f,
                                targetValue = 1.2f,
                                animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                                    animation = androidx.compose.animation.core.tween(1100),
                                ),
                                label = "railX",
                            )
                            androidx.compose.material3.LinearProgressIndicator(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(4.dp)
                                    .graphicsLayer { translationX = railX * 2400.dp.toPx() },
                                color = com.evtalio.app.ui.theme.RadarGold,
                                trackColor = Color.Transparent,
                            )
                        }
                        androidx.compose.material3.NavigationBar(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 18.dp, vertical = 10.dp)
                                .clip(RoundedCornerShape(28.dp))
                                .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(28.dp))
                                .extendBackground(Role.BottomBarGutterRole)
                                .background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.11f), Color.White.copy(alpha = 0.12f), Color.White.copy(alpha = 0.13f), Color(0xFF080D16).copy(alpha = 0.90f), Color(0xFF080D16).copy(alpha = 0.98f)))),
                            containerColor = Color.Transparent,
                            tonalElevation = 0.dp,
                        ) {
                            listOf("Leads", "Map", "Data", "Analytics", "Updates").forEachIndexed { index, label ->
                                androidx.compose.material3.NavigationBarItem(
                                    selected = tab == index,
                                    onClick = { tab = index },
                                    icon = {
                                        Icon(
                                            when (index) {
                                                0 -> Icons.Outlined.TableChart
                                                1 -> Icons.Outlined.Map
                                                2 -> Icons.Outlined.Storage
                                                3 -> Icons.Outlined.BarChart
                                                else -> Icons.Outlined.SystemUpdateAlt
                                            },
                                            contentDescription = label,
                                        )
                                    },
                                    label = { Text(label) },
                                    colors = androidx.compose.material3.NavigationBarItemDefaults.colors(
                                        selectedIconColor = com.evtalio.app.ui.theme.RadarGold,
                                        selectedTextColor = com.evtalio.app.ui.theme.RadarGold,
                                        unselectedIconColor = com.evtalio.app.ui.theme.MutedText,
                                        unselectedTextColor = com.evtalio.app.ui.theme.MutedText,
                                        indicatorColor = Color.Transparent,
                                    ),
                                )
                            }
                        }
                    }
                }) { padding ->
                    androidx.compose.animation.AnimatedContent(targetState = Triple(showSettings, status, tab), modifier = Modifier.fillMaxSize(), contentAlignment = androidx.compose.ui.Alignment.TopCenter, transitionSpec = { androidx.compose.animation.fadeIn(tween(320)) + scaleIn(initialScale = .985f, animationSpec = tween(420)) togetherWith androidx.compose.animation.fadeOut(tween(180)) + scaleOut(targetScale = .995f) }, label = "appShell") {
                        // Top barrier = status bar + one 36.dp compact row + 22.dp breathing room;
                        // bottom barrier = nav bar + the floating dock's own clearance.
                        RadarBackdrop(
                            modifier = Modifier.padding(
                                top = androidx.compose.foundation.layout.WindowInsets.statusBars.asPaddingValues()
                                    .calculateTopPadding() + 58.dp,
                                bottom = androidx.compose.foundation.layout.WindowInsets.navigationBars.asPaddingValues()
                                    .calculateBottomPadding() + 138.dp,
                            ),
                        ) {
                    if (showSettings) {
                        SettingsScreen(
                            settings = settingsState,
                            onBack = { showSettings = false },
                            onQueryChange = { settingsState = settingsState.copy(query = it, error = "") },
                            onValidate = {
                                settingsState = settingsState.copy(validating = true, message = "Checking Current Gemini preview access...", error = "")
                                scope.launch { settingsState = settingsState.applyValidation(settings.validateAndSave(settingsState.toUpdate())) }
                            },
                            onGenerate = {
                                settingsState = settingsState.copy(generating = true, message = "Choosing a currently supported lead model...", error = "")
                                scope.launch {
                                    val recommended = settings.recommendedModelName()
                                    settingsState = if (recommended == null) {
                                        settingsState.copy(generating = false, briefMarkdown = "", models = com.evtalio.app.data.GeminiModelCatalog.demoModels, error = "No currently supported lead model detected. Check the Gemini key in GitHub Secrets and E2B.")
                                    } else settingsState.copy(generating = true, modelName = recommended, models = com.evtalio.app.data.GeminiModelCatalog.demoModels, message = "Generating honest lead-readiness brief...")
                                    if (recommended == null) return@launch
                                    settings.generateBrief(settingsState.updateReason, recommended).onSuccess {
                                        settingsState = settingsState.copy(generating = false, briefMarkdown = it, updateReason = "", message = "Generated by $recommended. Grounding is disclosed in the brief.", modelName = recommended)
                                    }.onFailure { settingsState = settingsState.copy(generating = false, error = it.message.orEmpty()) }
                                }
                            },
                            manifest = updateManifest,
                            checkingUpdates = checkingUpdates,
                            downloadingUpdate = downloadingUpdate,
                            downloadPct = downloadPct,
                            onCheckUpdates = {
                                checkingUpdates = true
                                applyUpdateMessage("Checking for updates...")
                                scope.launch {
                                    runCatching { updateClient.fetchManifest() }.onSuccess { m ->
                                        updateManifest = m
                                        checkingUpdates = false
                                        applyUpdateMessage(if (m.hasUpdate && m.error == null) "Update available" else "App is up to date")
                                    }.onFailure { checkingUpdates = false; applyUpdateMessage("Update check failed") }
                                }
                            },
                            onDownloadUpdate = {
                                val url = updateManifest.apkUrl
                                if (url.isBlank()) applyUpdateMessage("No APK available") else {
                                    downloadingUpdate = true
                                    downloadPct = 0
                                    applyUpdateMessage("Downloading update...")
                                    scope.launch {
                                        val file = runCatching { installer.downloadApk(url) { pct -> downloadPct = pct } }.getOrNull()
                                        downloadingUpdate = false
                                        downloadPct = -1
                                        if (file != null) { installer.installApk(file); applyUpdateMessage("Installing update...") }
                                        else applyUpdateMessage("Download failed")
                                    }
                                }
                            },
                            onDismissUpdateMessage = { applyUpdateMessage("") },
                            onClearSession = { scope.launch { settings.clearSession(); settingsState = settingsState.copy(apiKeySet = false, briefMarkdown = "", modelName = "", message = "AI key cleared.", error = "") } },
                        )
                    } else when (tab) {
                        1 -> Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent) {
                            val mapLoc = androidx.compose.ui.platform.LocalConfiguration.current
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                val markers = remember(leads, mapLoc) {
                                    leads.mapNotNull { lead ->
                                        val lat = lead.latitude
                                        val lng = lead.longitude
                                        if (lat != null && lng != null && (lat in -90.0..90.0) && (lng in -180.0..180.0)) MapMarkerUi(id = lead.id, latitude = lat, longitude = lng, label = lead.displayName) else null
                                    }
                                }
                                MapboxMapView(
                                    accessToken = BuildConfig.MAPBOX_PUBLIC_TOKEN.ifBlank { s?.mapboxPublicToken.orEmpty() },
                                    markers = markers,
                                    onMarkerClick = { marker -> leads.firstOrNull { it.id == marker.id }?.let { detailLead = it } },
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .then(if (loading) Modifier.mapScanSweep() else Modifier),
                                    activityTick = if (loading) progress else null,
                                )
                                Surface(shape = RoundedCornerShape(16.dp), color = Color.White.copy(alpha = 0.10f), tonalElevation = 0.dp) {
                                    Text(
                                        text = if (markers.isEmpty()) "No coordinates in current results. Run discovery to populate the map." else "${markers.size} of ${leads.size} leads placed by coordinates. Tap a pin for details.",
                                        modifier = Modifier.padding(12.dp),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color.White.copy(alpha = 0.66f),
                                    )
                                }
                            }
                        }
                        2 -> {
                            val colSpecs = remember(filters) { buildColumnSpecs(filters) }
                            val displayRows = remember(leads, filters) { buildDisplayRows(leads, filters) }
                            androidx.compose.foundation.layout.Box(Modifier.fillMaxSize()) {
                                LeadTableView(
                                    columnSpecs = colSpecs,
                                    displayRows = displayRows,
                                    hiddenCount = filters.hidden.size,
                                    onToggleColumn = { vm.toggleColumn(it) },
                                    onHideColumn = { vm.setColumnVisible(it, false) },
                                    onExport = {},
                                    onExportSelected = {},
                                    exportCount = 0,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clipToBounds(),
                                )
                            }
                        }
                        3 -> AnalyticsTab(modifier = Modifier.fillMaxSize())
                        4 -> UpdatesTab(manifest = updateManifest, checking = checkingUpdates, downloading = downloadingUpdate, download = downloadPct, installWarning = null, onCheck = {
                            checkingUpdates = true
                            scope.launch {
                                runCatching { updateClient.fetchManifest() }.onSuccess { m ->
                                    updateManifest = m
                                    checkingUpdates = false
                                }.onFailure { checkingUpdates = false }
                            }
                        }, onDownload = {
                            val url = updateManifest.apkUrl
                            if (url.isNotBlank()) {
                                downloadingUpdate = true
                                downloadPct = 0
                                scope.launch {
                                    val file = runCatching { installer.downloadApk(url) { p -> downloadPct = p } }.getOrNull()
                                    downloadingUpdate = false
                                    downloadPct = -1
                                    if (file != null) runCatching { installer.installApk(file) }
                                }
                            }
                        }, onOpenRelease = {
                            val url = updateManifest.releaseUrl
                            if (url.isNotBlank()) context.startActivity(Intent(Intent.ACTION_VIEW, "$url".toUri()))
                        })
                        else -> {
                            if (showUpdateDialog) AlertDialog(onDismissRequest = { showUpdateDialog = false }, title = { Text("Update Available — ${updateManifest.latestVersion}") }, text = { Text("Lead Radar ${updateManifest.latestVersion} is now available.\n\n${updateManifest.releaseNotes?.take(200) ?: ""}${if (updateManifest.sizeBytes > 0) "\nSize: ${updateManifest.sizeBytes / 1_000_000} MB" else ""}") }, confirmButton = {
                                GradientButton(text = "Download & Install", enabled = !downloadingUpdate, onClick = {
                                    val url = updateManifest.apkUrl
                                    if (url.isBlank()) return@GradientButton
                                    downloadingUpdate = true
                                    downloadPct = 0
                                    scope.launch {
                                        val file = runCatching { installer.downloadApk(url) { pct -> downloadPct = pct } }.getOrNull()
                                        downloadingUpdate = false
                                        downloadPct = -1
                                        if (file != null) installer.installApk(file)
                                    }
                                }, modifier = Modifier.height(40.dp), contentPadding = PaddingValues(horizontal = 10.dp))
                            }, dismissButton = { GhostButton(text = "Later", enabled = true, leading = null, onClick = { showUpdateDialog = false }) })
                            LeadListView(
                                query = query,
                                onQueryChange = { query = it; vm.setQuery(it) },
                                search = { c, n, src -> loading = true; error = ""; errorDetail = "" },
                                loading = loading,
                                exportError = error,
                                loadingMessage = progress,
                                leads = if (online) liveLeads else vm.leads.collectAsState(initial = emptyList()).value,
                                statusMessage = error.ifBlank { "" },
                                isBusy = loading,
                                unlocked = outreachSettings,
                                eligibility = eligibility,
                                onExport = {},
                                onSavedAdd = {},
                                onSavedView = {},
                                onSavedUnlockExport = {},
                                onSelectLead = { detailLead = it },
                                modifier = Modifier.fillMaxSize(),
                                rotationAngle = 0f,
                                isOnline = online,
                                mode = mode,
                                savedCount = 0,
                                lastFoundCount = lastFound,
                                errorDetail = errorDetail,
                                pct = (livePct ?: 0f).toDouble(),
                                onStop = {},
                                searchSession = session,
                                onJumpToLead = { detailLead = it },
                                errorLeads = liveLeads.filter { lead -> lead.dataQualityFlags.contains("SEARCH_ERROR") },
                                discoveredSafeLeads = liveLeads.filter { lead -> !lead.dataQualityFlags.contains("SEARCH_ERROR") },
                            )
                        }
                    }
                        }
                    }
                }
                detailLead?.let { LeadDetailSheet(it, { detailLead = null }, {}, {}, {}, outreachSettings = outreachSettings, eligibility = eligibility) }
            }
        }
    }
}
