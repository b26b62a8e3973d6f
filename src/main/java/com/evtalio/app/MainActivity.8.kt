package com.evtalio.app

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.MonitorRepository
import com.evtalio.app.ui.AutomationScreen
import com.evtalio.app.ui.LeadDetailScreen
import com.evtalio.core.model.Lead
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Composable destinations for a single lead's detail screen and for the
// automation screen.
class MainActivity : ComponentActivity() {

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
        // A route without arguments throws here, and a missing "id" reads as 0.
        val id = entry.arguments!!.getLong("id")
        var lead by remember {
            // Seeded from the cached feed so the screen can render at once; null until loadLead
            // finds the lead when it is not in the feed.
            mutableStateOf(leadsFrom(leads).firstOrNull { it.id == id })
        }
        // Keyed on id, so the lead is reloaded only when the route's id changes.
        LaunchedEffect(id) {
            loadLead(repo, id, onLead = { lead = it })
        }
        // The trailing Unit keeps the lambda's type as returning Unit, since popBackStack returns
        // a Boolean.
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
        val onSchedule = remember(scope, repo, id) { { iso: String ->
            scope.launch { saveSchedule(repo, id, iso, onLead = { lead = it }) }
            Unit
        } }
        val onNote = remember(scope, repo, id, nav) { {
            scope.launch { openNote(repo, id, nav) }
            Unit
        } }
        val onSnack = remember(scope, repo, id) { {
            scope.launch { runSnackAction(repo, id, snack) }
            Unit
        } }
        LeadDetailScreen(lead, onBack, onCall, onWhatsApp, onEmail, onLink, onSchedule, onNote, onSnack)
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
        // Only the exact string "server" selects server mode; any other value means not server
        // mode.
        val isServer = modeFrom(mode) == "server"
        val onSettings = remember(nav) { { navTo(nav, "settings"); Unit } }
        AutomationScreen(
            isServerMode = isServer,
            repository = repo,
            onNavigateToSettings = onSettings,
            monitorRepo = monitorRepo,
        )
    }
}
