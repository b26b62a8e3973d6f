/*
 * Exports the shown leads: raises the exporting flag, builds the CSV file on Dispatchers.IO
 * through CsvExportFileCoroutine, then shares it as text/csv. An exception from building or
 * sharing becomes a snackbar carrying its message.
 */
package com.evtalio.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.evtalio.app.data.LeadRepository
import com.evtalio.core.model.Lead

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exports the shown leads as CSV and shares the file. */
class CsvExportCoroutine(
    private val snack: SnackbarHostState,
    private val exporting: MutableState<Boolean>,
    private val repo: LeadRepository,
    private val shown: List<Lead>,
    private val activity: MainActivity,
    private val fileName: String
) {
    suspend operator fun invoke() {
        exporting.value = true
        try {
            val file = withContext(Dispatchers.IO) {
                CsvExportFileCoroutine(repo, shown, activity, fileName)()
            }
            shareFile(activity, file, "text/csv", "Share CSV")
        } catch (e: Exception) {
            snack.showSnackbar("CSV export failed: ${e.message}")
        } finally {
            // Runs in finally, so the flag drops after success, failure or cancellation.
            exporting.value = false
        }
    }
}
