package com.evtalio.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.evtalio.app.data.KeyManager
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.MonitorRepository
import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.data.webIssue
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.DiscoveryStatus
import com.evtalio.app.ui.Routes
import com.evtalio.app.ui.SearchScreen
import com.evtalio.app.work.SearchWorker
import com.evtalio.core.model.Lead
import kotlinx.coroutines.CoroutineScope

// One part of the MainActivity class: the nav host content and the search route content.
// It uses these members declared with the rest of the class:
//   navTo(nav: NavHostController, route: String)
//   startSearch(...): starts a discovery run for the search route
//   setLeadLimit(scope, leadLimit, store, n), setSourceMode(scope, sourceMode, store, m),
//   setLastCountry(scope, lastCountry, store, code), setExcludeSeen(scope, store, v),
//   setRequireContact(scope, store, v): persist the search options
//   leadsContent, leadDetailContent, automationContent, settingsContent: screen bodies for their routes
class MainActivity : ComponentActivity() {

    /**
     * Search, live and settings state arrive as holders rather than plain values. Writes from one
     * route then reach the others without the NavHost being rebuilt.
     */
    @Composable
    private fun AppNavHost(
        nav: NavHostController, requireContact: State<Boolean>, excludeSeen: State<Boolean>,
        liveLeads: State<List<Lead>>, mode: State<String>, scope: CoroutineScope, store: SecureStore,
        leads: State<List<Lead>>, online: State<Boolean>, eligibility: State<com.evtalio.app.data.Eligibility?>,
        contactPrefs: State<com.evtalio.app.outreach.OutreachSettings?>, repo: LeadRepository,
        outreachMap: Map<Long, com.evtalio.app.data.ContactRow>,
        outreachRepo: OutreachRepository, monitorRepo: MonitorRepository, keyManager: KeyManager,
        searchLoading: MutableState<Boolean>, searchProgress: MutableState<String>, searchError: MutableState<String?>,
        searchErrorDetail: MutableState<String?>, lastFound: MutableState<Int?>, discoverySummary: MutableState<String>,
        discoveryWarnings: MutableState<List<String>>,
        settingsState: MutableState<SettingsUiState>, sourceMode: MutableState<String>, leadLimit: MutableState<Int>,
        livePct: MutableState<Float?>, liveStatus: MutableState<DiscoveryStatus>,
        liveSince: MutableState<Long>, stopped: MutableState<Boolean>, lastCountry: MutableState<String>,
        snackbarHost: SnackbarHostState,
        session: MutableState<LeadRepository.Session?>,
        query: MutableState<String>, status: MutableState<String?>,
        exporting: MutableState<Boolean>, checkingUpdates: MutableState<Boolean>,
        outreachMessage: MutableState<String?>, outreachBusy: MutableState<Boolean>,
        updateManifest: MutableState<UpdateManifest?>, showUpdateDialog: MutableState<Boolean>,
        pad: PaddingValues,
    ) {
        // padding(pad) is applied first, then consumeWindowInsets(pad) marks those insets as used.
        // That way imePadding adds only the keyboard height beyond pad. Without the consume step,
        // the bottom inset would be counted twice while the keyboard is open. The start
        // destination must match one of the routes declared below.
        androidx.navigation.compose.NavHost(
            navController = nav,
            startDestination = "search",
            modifier = Modifier.padding(pad).consumeWindowInsets(pad).imePadding(),
        ) {
            composable("search") {
                // The .value reads happen here, inside this destination, so only the search screen
                // recomposes when search state changes. startSearch receives the holders
                // themselves, so it can write progress, errors and results that this screen reads
                // back.
                SearchScreen(
                    loading = searchLoading.value,
                    progress = searchProgress.value,
                    errorMessage = searchError.value,
                    errorDetail = searchErrorDetail.value,
                    lastFound = lastFound.value,
                    onSearch = { kw, loc, country, enabled, max ->
                        startSearch(
                            scope, searchLoading, snackbarHost, session, searchError, searchErrorDetail,
                            lastFound, stopped, livePct, liveStatus, liveSince, discoverySummary, discoveryWarnings,
                            kw, loc, country, enabled, max,
                        )
                    },
                    onCancel = { SearchWorker.cancel(this@MainActivity) },
                    onOpenLeads = { navTo(nav, "leads") },
                    discoverySummary = discoverySummary.value, discoveryWarnings = discoveryWarnings.value,
                    webIssue = webIssue(settingsState.value.web), nativeSearch = settingsState.value.web.active == "brave",
                    sourceType = sourceMode.value,
                    leadLimit = leadLimit.value,
                    onLeadLimitChange = { n -> setLeadLimit(scope, leadLimit, store, n) },
                    onSourceTypeChange = { m -> setSourceMode(scope, sourceMode, store, m) },
                    onOpenSettings = { navTo(nav, "settings") },
                    serverMode = mode.value == "server",
                    lastCountry = lastCountry.value,
                    onCountryChange = { code -> setLastCountry(scope, lastCountry, store, code) },
                    excludeSeen = excludeSeen.value,
                    onExcludeSeenChange = { v -> setExcludeSeen(scope, store, v) },
                    requireContact = requireContact.value,
                    onRequireContactChange = { v -> setRequireContact(scope, store, v) },
                    liveLeads = liveLeads.value,
                    livePct = livePct.value, liveStatus = liveStatus.value, liveSince = liveSince.value,
                    stopped = stopped.value,
                    onOpenLead = { leadId -> nav.navigate(Routes.leadDetail(leadId)) },
                )
            }
            // The back stack entry is passed on so the content can use state scoped to this
            // destination.
            composable("leads") { entry ->
                leadsContent(
                    scope, store, nav, repo, outreachMap, outreachRepo, leads, requireContact, query, status,
                    exporting, online, eligibility, contactPrefs, settingsState, snackbarHost, entry,
                )
            }
            // Routes.leadDetail(leadId) must build a path that fits this pattern. The id is parsed
            // as a Long, so a path with a non-numeric id matches no destination. The entry carries
            // the parsed id to leadDetailContent.
            composable("lead/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                leadDetailContent(repo, nav, scope, leads, snackbarHost, entry)
            }
            composable("automation") { entry ->
                automationContent(repo, nav, monitorRepo, mode, entry)
            }
            // Settings shares sourceMode with the search route, so a change made in settings is
            // what the search screen shows next.
            composable("settings") { entry ->
                settingsContent(
                    scope, store, keyManager, settingsState, checkingUpdates, contactPrefs, snackbarHost,
                    sourceMode, outreachRepo, outreachMessage, outreachBusy, updateManifest, showUpdateDialog, entry,
                )
            }
        }
    }

}
