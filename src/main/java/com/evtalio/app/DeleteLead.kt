package com.evtalio.app

import androidx.navigation.NavHostController
import com.evtalio.app.data.LeadRepository

suspend fun deleteLead(repo: LeadRepository, id: Long, nav: NavHostController) {
    // The screen pops only after delete returns; if delete throws, nothing pops.
    repo.delete(id); nav.popBackStack()
}
