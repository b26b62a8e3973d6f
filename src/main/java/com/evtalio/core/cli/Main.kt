/*
 * Command-line entry point: takes a niche and a city plus optional flags, runs the default search
 * pipeline while printing each progress update, then writes the returned leads as CSV to the
 * chosen file.
 */
package com.evtalio.core.cli

import com.evtalio.core.export.CsvExporter
import com.evtalio.core.model.SearchRequest
import com.evtalio.core.search.SearchPipeline
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    if (args.size < 2) {
        System.err.println("Usage: niche city [--out file.csv] [--email you@yourdomain.com] [--no-crawl]")
        exitProcess(1)
    }
    val niche = args[0]; val city = args[1]
    var out = "leads.csv"
    // The contact email comes from CONTACT_EMAIL or a fixed default, and a later --email flag
    // overrides either.
    var email = System.getenv("CONTACT_EMAIL") ?: "evtalio-app@contact.example"
    var crawl = true
    var i = 2
    while (i < args.size) {
        // Unknown arguments are ignored; a value flag given last keeps its previous value, since
        // getOrNull returns null past the end.
        when (args[i]) {
            "--out" -> out = args.getOrNull(++i) ?: out
            "--email" -> email = args.getOrNull(++i) ?: email
            "--no-crawl" -> crawl = false
        }
        i++
    }

    val pipeline = SearchPipeline.createDefault(email)
    val request = SearchRequest(niche = niche, city = city, contactEmail = email, crawlWebsites = crawl)
    val leads = pipeline.run(request, onProgress = { p -> println("[${p.stage}] ${p.message} (found=${p.found})") })

    val csv = CsvExporter.toCsv(leads)
    File(out).writeText(csv)
    println("Wrote ${leads.size} leads to $out")
    println("© OpenStreetMap contributors")
}
