package com.evtalio.app

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.evtalio.app.data.EligibilityContext
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.LeadsScreen
import com.evtalio.app.ui.Routes
import com.evtalio.app.work.SearchWorker
import com.evtalio.core.geo.SearchLocation
import com.evtalio.core.model.Lead
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file holds part of MainActivity: the handlers that start a search, save settings
// and run outreach and export actions, plus the leads route shown by the navigation graph.
// Members used here but declared in other parts of the class:
//   private fun requestNotificationPermissionOnce()
//   private fun outreachSettingsOf(outreachSettings: State<OutreachSettings>): OutreachSettings
//   private fun eligibilityOf(eligibility: State<EligibilityContext>): EligibilityContext
//   private fun isOnline(online: State<Boolean>): Boolean
//   private fun queryOf(query: MutableState<String>): String
//   private fun setQuery(query: MutableState<String>, value: String)
//   private fun statusOf(status: MutableState<String?>): String?
//   private fun setStatus(status: MutableState<String?>, value: String?)
//   private fun leadsOf(leads: State<List<Lead>>): List<Lead>
//   private fun isLoading(loading: MutableState<Boolean>): Boolean
//   private fun setLiveSince(liveSince: MutableState<Long>, value: Long)
//   private fun setLivePct(livePct: MutableState<Float?>, value: Float?)
//   private fun setLiveStatus(liveStatus: MutableState<DiscoveryStatus?>, value: DiscoveryStatus?)
//   private fun setSession(session: MutableState<SearchSessionState?>, value: SearchSessionState?)
//   private fun setStopped(stopped: MutableState<Boolean>, value: Boolean)
//   private fun setLastFound(lastFound: MutableState<Int?>, value: Int?)
//   private fun setSummary(summary: MutableState<String>, value: String)
//   private fun setWarnings(warnings: MutableState<List<String>>, value: List<String>)
//   private fun setSourceMode(sourceMode: MutableState<String>, value: String)
//   private fun requireContact(requireContact: State<Boolean>): Boolean
//   private fun setLastCountry(lastCountry: MutableState<String>, value: String)
//   private fun setLeadLimit(leadLimit: MutableState<Int>, value: Int)
//   private fun isExporting(exporting: MutableState<Boolean>): Boolean
//   private fun setError(error: MutableState<String?>, value: String?)
//   private fun setErrorDetail(errorDetail: MutableState<String?>, value: String?)
//   private fun settingsStateOf(settingsState: MutableState<SettingsUiState>): SettingsUiState
//   private fun navigateTo(nav: NavHostController, route: String)
class MainActivity : ComponentActivity() {

    /** "Leads" tab destination — wired to the detail/export actions and the outreach section. */
    @Composable
    private fun leadsRoute(
        repo: LeadRepository,
        outreachRepo: OutreachRepository,
        activity: MainActivity,
        store: SecureStore,
        nav: NavHostController,
        leads: State<List<Lead>>,
        requireContact: State<Boolean>,
        query: MutableState<String>,
        status: MutableState<String?>,
        outreachMap: Map<String, OutreachStatus>,
        exporting: MutableState<Boolean>,
        online: State<Boolean>,
        eligibility: State<EligibilityContext>,
        outreachSettings: State<OutreachSettings>,
        settingsState: MutableState<SettingsUiState>,
        snack: SnackbarHostState,
        animated: AnimatedContentScope,
        scope: CoroutineScope,
    ) {
        // The state holders are read while composing, so changes to any of them recompose this
        // screen with fresh values.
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
            runState = outreachStatusFlow(animated, outreachRepo),
            onStartOutreach = { picked -> pickOutreach(scope, outreachRepo, snack, picked) },
            onResetQueue = { resetOutreach(scope, outreachRepo, snack) },
            onOpenSettings = { navigateTo(nav, "settings") },
            aiKeyConfigured = settingsStateOf(settingsState).web.aiKeyConfigured,
            outreachSettingsFlow = outreachSettingsFlow(animated, outreachRepo),
            alerts = outreachAlertsFlow(animated, outreachRepo),
            onSaveDraft = { lead, verified -> draftSent(scope, outreachRepo, snack, lead, verified) },
        )
    }

    /**
     * Only the store is written here; no local state is set, so the shown value depends on
     * requireContact changing.
     */
    private fun persistContactFlag(scope: CoroutineScope, store: SecureStore, v: Boolean) {
        scope.launch { saveContactFlag(store, v) }
    }

    private fun pickOutreach(
        scope: CoroutineScope,
        outreachRepo: OutreachRepository,
        snack: SnackbarHostState,
        picked: List<Lead>,
    ) {
        // Each call launches its own coroutine; results and errors are reported through the
        // snackbar host passed in.
        scope.launch { runOutreachBatch(outreachRepo, picked, snack) }
    }

    private fun resetOutreach(scope: CoroutineScope, outreachRepo: OutreachRepository, snack: SnackbarHostState) {
        scope.launch { runOutreachReset(outreachRepo, snack) }
    }

    private fun draftSent(
        scope: CoroutineScope,
        outreachRepo: OutreachRepository,
        snack: SnackbarHostState,
        lead: Lead,
        draft: com.evtalio.core.outreach.OutreachDraft,
    ) {
        // The second argument of the screen's onSaveDraft callback arrives here as the draft.
        scope.launch { sendDraft(outreachRepo, lead, draft, snack) }
    }

    private fun exportLeads(
        scope: CoroutineScope, snack: SnackbarHostState, exporting: MutableState<Boolean>,
        repo: LeadRepository, activity: MainActivity,
        shown: List<Lead>, fileName: String,
    ) {
        // The exporting flag is passed on for the export routine to use; this wrapper neither
        // reads nor sets it.
        scope.launch { exportShown(snack, exporting, repo, shown, activity, fileName) }
    }

    private fun exportAllLeads(
        scope: CoroutineScope, snack: SnackbarHostState, exporting: MutableState<Boolean>,
        activity: MainActivity, repo: LeadRepository,
    ) {
        // The exporting flag is passed on for the export routine to use; this wrapper neither
        // reads nor sets it.
        scope.launch { exportAllShown(snack, exporting, activity, repo) }
    }

    /**
     * The state is set before the coroutine starts, so the UI shows the new limit without waiting
     * for the store write.
     */
    private fun leadLimitChanged(scope: CoroutineScope, leadLimit: MutableState<Int>, store: SecureStore, n: Int) {
        setLeadLimit(leadLimit, n)
        scope.launch { saveLeadLimit(store, n) }
    }

    /**
     * Like the contact flag, this only writes the store and sets no local state.
     */
    private fun persistFlagA(scope: CoroutineScope, store: SecureStore, v: Boolean) {
        scope.launch { saveFlagA(store, v) }
    }

    /**
     * Like the contact flag, this only writes the store and sets no local state.
     */
    private fun persistFlagB(scope: CoroutineScope, store: SecureStore, v: Boolean) {
        scope.launch { saveFlagB(store, v) }
    }

    private fun countryChanged(
        scope: CoroutineScope,
        lastCountry: MutableState<String>,
        store: SecureStore,
        code: String,
    ) {
        // Same order as for the lead limit: state first, then the write in the background.
        setLastCountry(lastCountry, code)
        scope.launch { saveCountry(store, code) }
    }

    private fun sourceModeChanged(
        scope: CoroutineScope,
        sourceMode: MutableState<String>,
        store: SecureStore,
        m: String,
    ) {
        // Same order as for the lead limit: state first, then the write in the background.
        setSourceMode(sourceMode, m)
        scope.launch { saveSourceMode(store, m) }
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
        // A search already in progress only triggers a snackbar, and this returns before any state
        // is cleared or a second worker is enqueued, so the running session keeps its live
        // progress.
        if (isLoading(loading)) {
            scope.launch { showLoadingMessage(snack) }
            return
        }
        // The previous run's session, error, count, progress, summary and warnings are cleared
        // before enqueueing, so none of them show against the new search.
        setSession(session, null)
        setError(error, null)
        setErrorDetail(errorDetail, null)
        setLastFound(lastFound, null)
        // Cleared so that a search started after a stop is not shown as stopped.
        setStopped(stopped, false)
        setLivePct(livePct, null)
        setLiveStatus(liveStatus, null)
        // The same timestamp sets the live clock and is passed to the worker, so the elapsed time
        // shown and the worker's start time share one origin.
        val now = System.currentTimeMillis()
        setLiveSince(liveSince, now)
        setSummary(summary, "")
        setWarnings(warnings, emptyList())
        // Asked before the worker is enqueued, so any prompt appears as the search begins.
        activity.requestNotificationPermissionOnce()
        SearchWorker.enqueue(
            activity, niche, location, filter, sources, now, limit,
        )
    }
}
