/*
 * Runs a live audit from the command line: it geocodes a city, queries Overpass for a niche's
 * tags, measures how often named elements carry website, phone and email tags, and checks up to
 * ten leads against their own websites. Every report line goes through say, which prints it and
 * adds it to a buffer. The buffer is written as Markdown only after the lead loop finishes, and a
 * separate CSV builder gets one row per sampled lead. fetchText supplies page text for the
 * identity match, and nameTokens supplies the name words searched for in it.
 */
package com.evtalio.core.cli

import com.evtalio.core.crawler.SsrfGuard
import com.evtalio.core.crawler.WebsiteCrawler
import com.evtalio.core.export.CsvExporter
import com.evtalio.core.model.ContactHints
import com.evtalio.core.model.Lead
import com.evtalio.core.model.OsmElement
import com.evtalio.core.model.SearchRequest
import com.evtalio.core.osm.NicheTags
import com.evtalio.core.osm.NominatimClient
import com.evtalio.core.osm.OverpassClient
import com.evtalio.core.search.SearchPipeline
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup

/**
 * Live Nominatim + Overpass audit: samples up to 10 named leads, links each lead's
 * OSM source URL, reports website/phone/email coverage and checks whether the OSM
 * website resolves to a page containing the business identity.
 *
 * Writes a Markdown report to the given path and a CSV next to it.
 */
fun main(args: Array<String>) = runBlocking {
    // Three positional arguments are required, while --email may appear anywhere; if --email is
    // the last argument, getOrNull yields null and the default address is used.
    require(args.size >= 3) { "Usage: <niche> <city> <out.md> [--email x@y.z]" }
    val niche = args[0]
    val city = args[1]
    val out = File(args[2])
    val emailIdx = args.indexOf("--email")
    val email = (if (emailIdx >= 0) args.getOrNull(emailIdx + 1) else null) ?: "evtalio-audit@mail.example"

    // One client serves both fetchText and the crawler; because redirects are followed, the guard
    // is added as a network interceptor, which OkHttp runs for every network request including
    // each redirect hop.
    val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .addNetworkInterceptor(SsrfGuard.eachHop)
        .build()
    val nominatim = NominatimClient(contactEmail = email)
    val overpass = OverpassClient(contactEmail = email, fallbackEndpoints = OverpassClient.DEFAULT_FALLBACKS)
    val crawler = WebsiteCrawler(http)

    // The zone is set to UTC so the literal 'UTC' in the pattern is accurate.
    val iso = SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'").apply { timeZone = TimeZone.getTimeZone("UTC") }
    val log = StringBuilder()
    // Only text passed through say reaches the Markdown file, since the file is the log buffer.
    fun say(s: String) {
        println(s)
        log.append(s).append('\n')
    }

    say("# Live audit: $niche / $city")
    say("Run at: ${iso.format(Date())}")

    // --- Nominatim ---
    val geo = nominatim.geocodeCity(city)
    say(
        "- Nominatim area: ${geo.osmType}/${geo.osmId} \"${geo.displayName}\" -> Overpass area id ${geo.areaId}",
    )

    // --- Overpass, with bbox fallback when the area query is empty ---
    val tags = NicheTags.resolve(niche) ?: error("Unknown niche $niche")
    say("- OSM tags: ${tags.joinToString(" OR ") { "${it.key}=${it.value}" }}")
    // Mutable because the bbox fallback may replace both the result and the mode label; with no
    // bbox, an empty area result simply stays empty.
    var elements = overpass.query(geo.areaId, tags)
    var queryMode = "area(${geo.areaId})"
    geo.bbox?.let { bbox ->
        if (elements.isEmpty()) {
            say("- area query returned 0 -> bbox fallback $bbox")
            elements = overpass.queryBbox(bbox, tags)
            queryMode = "bbox"
        }
    }
    say("- Overpass query mode: $queryMode (limit 200)")

    // The elvis chain falls back only on a missing tag, so an element whose name tag is present
    // but blank is dropped even if name:en is filled.
    val withName = elements.filter { el ->
        !(el.tags["name"] ?: el.tags["name:en"]).isNullOrBlank()
    }
    say("- Elements returned: ${elements.size}; with name: ${withName.size}")

    // The same first-non-null rule applies here: a blank website tag counts as missing even when
    // url holds a value.
    fun hasWebsite(el: OsmElement) =
        !(el.tags["website"] ?: el.tags["contact:website"] ?: el.tags["url"]).isNullOrBlank()
    fun hasPhone(el: OsmElement) =
        !(el.tags["phone"] ?: el.tags["contact:phone"] ?: el.tags["contact:mobile"]).isNullOrBlank()
    fun hasEmail(el: OsmElement) =
        !(el.tags["email"] ?: el.tags["contact:email"]).isNullOrBlank()

    val nWeb = withName.count { hasWebsite(it) }
    val nPhone = withName.count { hasPhone(it) }
    val nEmail = withName.count { hasEmail(it) }
    // Integer division floors the share, e.g. 7 of 9 gives 77%; a zero denominator reports 0%
    // instead of throwing.
    fun pct(n: Int, d: Int) = if (d == 0) "0%" else "${n * 100 / d}%"
    say(
        "- Coverage among named: website $nWeb (${pct(nWeb, withName.size)}), " +
            "phone $nPhone (${pct(nPhone, withName.size)}), email $nEmail (${pct(nEmail, withName.size)})",
    )

    val req = SearchRequest(niche = niche, city = city)
    // Descending order on booleans puts true first, and the stable sort keeps Overpass order
    // within each group.
    val allLeads = withName.map { SearchPipeline.toLead(it, req) }
    // Contact/match audit sample: leads with a website first, then leads with a phone or email.
    val sample = allLeads
        .sortedWith(compareByDescending<Lead> { it.website != null }.thenByDescending { it.phone != null || it.email != null })
        .take(10)
    say("- Sample: first 10 named leads, ordered website-first then contact-first (so crawl/match can be tested; NOT random).")
    say("")

    // --- Table ---
    say("| # | Lead | OSM source URL | Website (OSM tag) | Website/contact page match | OSM phone | OSM email | Extra from website crawl (page) |")
    say("|---|------|----------------|-------------------|----------------------------|-----------|-----------|---------------------------------|")
    val csv = StringBuilder()
    csv.appendLine("lead,osm_url,website,match,osm_phone,osm_email,crawl_phone,crawl_phone_source,crawl_email,crawl_email_source")

    sample.forEachIndexed { i, lead ->
        val osmUrl = "https://www.openstreetmap.org/${lead.sourceId}"
        val site = lead.website
        var match = "n/a (no website tag)"
        var crawlPhone = ""
        var crawlEmail = ""
        var crawlNote = "-"
        var hints: ContactHints? = null
        // Leads without a website skip both the page match and the crawl, keeping the n/a match
        // and empty crawl columns.
        if (site != null) {
            // Identity match on the OSM website page itself.
            val page = fetchText(http, site)
            match = when {
                page == null -> "no (site unreachable/blocked)"
                else -> {
                    val name = lead.name
                    // Phone or email hits outrank a name hit; the phone check compares digit-only
                    // text, e.g. +1 (555) 123-4567 becomes 5551234567 and its last nine digits
                    // 551234567 are searched for.
                    val nameHit = nameTokens(name).any { page.contains(it, ignoreCase = true) }
                    val phone = lead.phone
                    val phoneHit = phone != null &&
                        page.filter { it.isDigit() }.contains(phone.filter { it.isDigit() }.takeLast(9))
                    // A null lead email gives null, which is not equal to true, so it counts as no
                    // hit.
                    val emailHit = lead.email?.let { page.contains(it, ignoreCase = true) } == true
                    when {
                        phoneHit || emailHit -> "yes (OSM contact found on site)"
                        nameHit -> "yes (business name on site)"
                        else -> "no (site loads, name/contact not found)"
                    }
                }
            }
            // Contacts found by crawling the website.
            hints = try {
                crawler.crawlContacts(site)
            } catch (e: Exception) {
                null
            }
            if (hints != null) {
                // Only the first phone and email found are reported.
                crawlPhone = hints.phones.firstOrNull().orEmpty()
                crawlEmail = hints.emails.firstOrNull().orEmpty()
                val extras = buildList {
                    if (crawlPhone.isNotEmpty()) add("phone $crawlPhone ([page](${hints.phoneSource}))")
                    if (crawlEmail.isNotEmpty()) add("email $crawlEmail ([page](${hints.emailSource}))")
                }
                if (extras.isNotEmpty()) crawlNote = extras.joinToString("; ")
            }
        }

        say(
            "| ${i + 1} | ${lead.name.replace("|", "/")} | [${lead.sourceId}]($osmUrl) | ${site ?: "-"} | " +
                "$match | ${lead.phone ?: "-"} | ${lead.email ?: "-"} | $crawlNote |",
        )
        // Field order follows the CSV header written above, and each field is escaped
        // individually.
        csv.appendLine(
            listOf(
                lead.name, osmUrl, site ?: "", match, lead.phone ?: "", lead.email ?: "",
                crawlPhone, hints?.phoneSource ?: "", crawlEmail, hints?.emailSource ?: "",
            ).joinToString(",") { CsvExporter.escape(it) },
        )
    }

    // Files are written only after the loop, so a crash mid-run leaves no report; the two say
    // calls after this point are printed but are not in the file.
    out.parentFile?.mkdirs()
    out.writeText(log.toString())
    // For example, report.md becomes report.csv, while report.txt becomes report.txt.csv.
    val csvOut = File(out.path.removeSuffix(".md") + ".csv")
    csvOut.writeText(csv.toString())
    say("")
    say("Written ${out.path}")
}

/**
 * Splits on runs of non-letter, non-digit characters and keeps words of four or more characters,
 * minus generic words. For example, Smile Dental Clinic yields Smile. If every word is generic,
 * the unfiltered list is returned, so Dental Clinic yields both words. A name with only short
 * words yields an empty list and never matches.
 */
private fun nameTokens(name: String): List<String> {
    val stop = setOf("dental", "clinic", "pharmacy", "restaurant", "medical", "store", "hospital", "centre", "center")
    val tokens = name.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 4 }
    val filtered = tokens.filter { it.lowercase() !in stop }
    return filtered.ifEmpty { name.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 4 } }
}

/**
 * Returns the page title plus visible text, or null on a failed normalization, a non-success
 * status or any exception, including one from the public-URL check. The caller reports null as
 * unreachable or blocked.
 */
private fun fetchText(http: OkHttpClient, url: String): String? =
    try {
        val normalized = WebsiteCrawler.normalizeWebsite(url) ?: return null
        SsrfGuard.assertPublicHttpUrl(normalized)
        http.newCall(
            Request.Builder()
                .url(normalized)
                .header("User-Agent", "EvtaLioAI/1.0")
                .get()
                .build(),
        ).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            // Only the first million characters of the body are parsed.
            val doc = Jsoup.parse((resp.body?.string() ?: "").take(1_000_000))
            doc.title() + " " + doc.text()
        }
    } catch (e: Exception) {
        null
    }
