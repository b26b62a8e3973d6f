package com.evtalio.app

import androidx.navigation.NavHostController
import com.evtalio.app.data.LeadRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteLead(repo: LeadRepository, id: Long, nav: NavHostController) {
    // The screen pops only after delete returns; if delete throws, nothing pops. Navigation must
    // run on the main thread, whichever thread the delete resumed on.
    repo.delete(id); withContext(Dispatchers.Main) { nav.popBackStack() }
}
