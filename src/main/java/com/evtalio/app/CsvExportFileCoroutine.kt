package com.evtalio.app

import com.evtalio.app.data.LeadRepository
import com.evtalio.core.model.Lead

import java.io.File

/** Writes the CSV export of the shown leads to the cache directory. */
class CsvExportFileCoroutine(
    private val repo: LeadRepository,
    private val shown: List<Lead>,
    private val activity: MainActivity,
    private val fileName: String
) {
    suspend operator fun invoke(): File {
        val csv = repo.exportCsvFor(shown)
        // The name in cacheDir is fixed, so writeBytes replaces the previous export with that name
        // instead of appending to it.
        return File(activity.cacheDir, fileName).apply {
            // UTF-8 byte order mark followed by the CSV text.
            writeBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + csv.toByteArray(Charsets.UTF_8))
        }
    }
}
