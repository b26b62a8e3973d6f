/*
 * Renders a list of leads into a paged PDF, written either to a cache file through export or to a
 * caller's stream through write. Inside write, local functions share the current page, its canvas,
 * the page number and a y cursor that moves down as text is drawn. newPage stamps the footer on
 * the previous page before opening the next one. ensureSpace calls newPage when the cursor would
 * reach the bottom band, and line wraps text to the printable width.
 */
package com.evtalio.app.export

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.evtalio.app.ui.originLabel
import com.evtalio.core.model.Lead
import com.evtalio.core.normalize.isSocialOnly
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Locale

/** Prospect report PDF. Lists each contact value with its source and adds data attribution in the footer. */
object LeadPdfExporter {

    /**
     * The page is 595 by 842 points, which is A4. The margin is used on the left, top and right,
     * leaving 515 points of text width.
     */
    private const val PAGE_W = 595
    private const val PAGE_H = 842
    private const val MARGIN = 40f

    fun export(context: Context, leads: List<Lead>, fileName: String = "evtalio-leads.pdf"): File {
        val file = File(context.cacheDir, fileName)
        // FileOutputStream replaces any earlier file with the same name, and use closes the stream
        // even if writing throws.
        FileOutputStream(file).use { write(leads, it) }
        return file
    }

    fun write(leads: List<Lead>, stream: OutputStream) {
        val doc = PdfDocument()
        val body = Paint().apply { color = Color.BLACK; textSize = 11f; isAntiAlias = true }
        // The Paint copy constructor lets each derived paint keep black, anti-aliased settings and
        // change only what it overrides.
        val muted = Paint(body).apply { color = Color.DKGRAY; textSize = 9f }
        val title = Paint(body).apply { textSize = 16f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val heading = Paint(body).apply { textSize = 12f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        var pageNum = 0
        // These are set by the first newPage call below, so footer and line must not run before
        // it.
        lateinit var page: PdfDocument.Page
        lateinit var canvas: Canvas
        var y = MARGIN

        fun footer() {
            val attrib = buildString {
                append("© OpenStreetMap contributors")
                // Each attribution is added only when at least one lead has that provider or
                // origin. The list is scanned again for every footer.
                if (leads.any { it.provider == "brave" }) append(" · Search powered by Brave")
                if (leads.any { it.origin == "places" }) append(" · Place data: Google Maps Platform")
                append(" · EvtaLio · page $pageNum")
            }
            canvas.drawText(attrib, MARGIN, (PAGE_H - 20).toFloat(), muted)
        }

        fun newPage() {
            // The first call has no page to finish. Later calls stamp the footer while pageNum
            // still holds the old page's number.
            if (pageNum > 0) { footer(); doc.finishPage(page) }
            pageNum++
            page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNum).create())
            canvas = page.canvas
            y = MARGIN
        }
        newPage()

        // Example: with y at 780 and 11-point text, 780 + 15 = 795 is more than 842 - 50 = 792, so
        // a new page starts.
        fun ensureSpace(needed: Float) { if (y + needed > PAGE_H - 50f) newPage() }

        // Draws text wrapped to the page width, starting a new page when the current one is full.
        fun line(text: String, paint: Paint = body) {
            for (raw in text.split('\n')) {
                val src = raw.replace('\t', ' ').trimEnd()
                // Blank lines move the cursor down one line height without drawing anything and
                // without checking space.
                if (src.isEmpty()) { y += paint.textSize + 4f; continue }
                var rest = src
                val maxW = PAGE_W - 2 * MARGIN
                while (rest.isNotEmpty()) {
                    // breakText returns how many leading characters fit in the width. Forcing at
                    // least 1 means a character too wide to fit is still consumed, so the loop
                    // always ends.
                    val fit = paint.breakText(rest, true, maxW, null).coerceAtLeast(1)
                    ensureSpace(paint.textSize + 4f)
                    // drawText takes a baseline, so adding textSize places the glyphs below the
                    // cursor.
                    canvas.drawText(rest.substring(0, fit), MARGIN, y + paint.textSize, paint)
                    y += paint.textSize + 4f
                    rest = rest.substring(fit)
                }
            }
        }

        line("EvtaLio - Prospects Report", title)
        line("Generated: ${fmt.format(java.util.Date())} · Leads: ${leads.size}", muted)
        line("Contacts come only from OpenStreetMap tags, the business's own website or Google Places fields. Each value lists its source.", muted)
        y += 10f

        if (leads.isEmpty()) line("No leads saved yet.")
        // Reserving 110 points starts a lead on a fresh page when little room is left. Longer
        // entries still split across pages inside line.
        leads.forEachIndexed { i, lead ->
            ensureSpace(110f)
            line("${i + 1}. ${lead.name}", heading)
            line("${lead.niche} · ${lead.city} · ${originLabel(lead.origin)}")
            line("Address: ${lead.address ?: "not listed"}")
            // Each lead has only one check time, so the same stamp is added to both the phone and
            // the email source lines.
            val stamp = lead.verifiedAt?.let { " · checked ${fmt.format(java.util.Date(it))}" } ?: ""
            line("Phone: ${lead.phone ?: "-"}"); if (lead.phone != null) line("  source: ${lead.phoneSource ?: "-"}$stamp", muted)
            line("Email: ${lead.email ?: "-"}"); if (lead.email != null) line("  source: ${lead.emailSource ?: "-"}$stamp", muted)
            if (lead.otherPhones.isNotEmpty()) line("Other phones: ${lead.otherPhones.joinToString(" | ")}")
            if (lead.otherEmails.isNotEmpty()) line("Other emails: ${lead.otherEmails.joinToString(" | ")}")
            lead.socials.asList().forEach { (k, v) -> line("$k: $v") }
            line("Website: ${lead.website?.let { if (lead.isSocialOnly()) "$it (social page only)" else it } ?: "not listed"}")
            if (lead.origin == "osm" || lead.origin == "merged") line("OSM record: https://www.openstreetmap.org/${lead.sourceId}", muted)
            if (lead.origin != "osm") {
                line("Found via ${lead.provider ?: lead.origin}: ${lead.sourceUrl ?: "-"}", muted)
                lead.foundVia?.let { line("  query: $it", muted) }
            }
            lead.alternates.forEach { alt ->
                val s = alt.retrievedAt?.let { " · ${fmt.format(java.util.Date(it))}" } ?: ""
                line("Also seen ${alt.type}: ${alt.value} (${alt.source ?: "-"}$s)", muted)
            }
            if (!lead.pitch.isNullOrBlank()) line("Pitch draft: ${lead.pitch}")
            y += 12f
        }
        // newPage never finishes the last page, so it is finished here before all pages are
        // written out.
        footer()
        doc.finishPage(page)
        doc.writeTo(stream)
        doc.close()
    }
}
