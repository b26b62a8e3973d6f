package com.evtalio.app

import com.evtalio.app.data.LeadRepository
import com.evtalio.app.export.LeadPdfExporter

import java.io.File

/** Builds the PDF report of the exportable leads. */
class PdfExportFileCoroutine(
    private val activity: MainActivity,
    private val repo: LeadRepository
) {
    suspend operator fun invoke(): File {
        // This uses repo.exportableLeads(), not a list of shown leads as the CSV export does.
        return LeadPdfExporter.export(activity, repo.exportableLeads())
    }
}
