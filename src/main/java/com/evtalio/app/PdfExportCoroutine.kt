/*
 * Follows the same flow as the CSV export for the PDF report: it raises the exporting flag, builds
 * the file on Dispatchers.IO through PdfExportFileCoroutine, shares it as application/pdf, and
 * shows any exception's message in a snackbar.
 */
package com.evtalio.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.evtalio.app.data.LeadRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exports the lead report as PDF and shares the file. */
class PdfExportCoroutine(
    private val snack: SnackbarHostState,
    private val exporting: MutableState<Boolean>,
    private val activity: MainActivity,
    private val repo: LeadRepository
) {
    suspend operator fun invoke() {
        exporting.value = true
        try {
            val file = withContext(Dispatchers.IO) {
                // The lead list comes from the repository here, not from the caller.
                PdfExportFileCoroutine(activity, repo)()
            }
            shareFile(activity, file, "application/pdf", "Share PDF report")
        } catch (e: Exception) {
            snack.showSnackbar("PDF export failed: ${e.message}")
        } finally {
            exporting.value = false
        }
    }
}
