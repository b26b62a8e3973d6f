/*
 * Runs the two command-line programs, Main and AuditMain, inside the test JVM against the local
 * map and website services, and checks their console lines, the leads CSV and the audit report.
 * The run helper calls each program's static main by reflection while System.out points at a
 * buffer, then returns what was printed. The rows helper reads a written CSV back into one map per
 * row, keyed by the header's column names, so that assertions can address columns by name. Each
 * test writes only into its own temporary directory, and cleanUp deletes that directory
 * afterwards.
 */
package com.evtalio.core.cli

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Main and AuditMain end to end on the stand-ins (stubs/start; JVM flags from stubs/jvm.flags):
 * Nominatim, Overpass and the businesses' websites from stubs/data.
 */
class CliStandInsTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets a fresh directory and
     * tests never share output files.
     */
    private val dir = Files.createTempDirectory("cli").toFile()

    @After
    fun cleanUp() {
        // deleteRecursively also removes nested output, such as the audit folder that AuditMain
        // creates.
        dir.deleteRecursively()
    }

    /** Runs the program's main in this JVM and returns what it printed. */
    private fun run(program: String, vararg args: String): String {
        // Kotlin compiles the top-level functions of Main.kt into a class named MainKt, so the
        // program name plus the Kt suffix finds the static main(Array<String>).
        val main = Class.forName("com.evtalio.core.cli.${program}Kt").getMethod("main", Array<String>::class.java)
        val out = ByteArrayOutputStream()
        val console = System.out
        // Autoflush is on, so every line the program prints is already in the buffer when it is
        // read.
        System.setOut(PrintStream(out, true))
        try {
            // The receiver is null because main is static, and args is passed without a spread, so
            // it arrives as the single String[] parameter.
            main.invoke(null, args)
        } catch (e: InvocationTargetException) {
            // Rethrowing the cause lets tests catch the program's own exception type, such as the
            // IllegalStateException for an unknown niche.
            throw e.targetException
        } finally {
            // Restoring in finally keeps output from later tests out of the buffer even when the
            // program throws.
            System.setOut(console)
        }
        return out.toString()
    }

    /** The CSV's rows as maps from the header's column names. */
    private fun rows(file: File): List<Map<String, String>> {
        // This splits only on commas that have an even number of quote characters after them up to
        // the end of the line, that is, commas outside quoted fields. For example, a,"b,c",d
        // splits into three fields.
        val split = Regex(""",(?=(?:[^"]*"[^"]*")*[^"]*$)""")
        val lines = file.readLines().filter { it.isNotEmpty() }
        // The header is split on every comma, so column names are taken to contain no commas.
        val header = lines.first().split(',')
        // zip stops at the shorter list, so a row with fewer fields than the header simply lacks
        // the trailing keys.
        return lines.drop(1).map { line -> header.zip(split.split(line).map { it.removeSurrounding("\"") }).toMap() }
    }

    @Test
    fun mainWritesTheMapLeadsWithContactsCrawledFromTheirWebsites() {
        val csv = File(dir, "leads.csv")
        val console = run("Main", "dentist", "Lahore", "--out", csv.path, "--email", "cli-test@evtalio.example")
        assertTrue(console, console.contains("[osm_done] Map data: 6 listings (found=6)"))
        assertTrue(console, console.contains("[crawl] Crawling contacts & socials 3/3"))
        // The attribution must be on the line directly after the summary.
        assertTrue(console, console.contains("Wrote 6 leads to ${csv.path}\n© OpenStreetMap contributors"))
        // The header has 28 columns, the same count CsvExporterTest checks.
        assertEquals(28, csv.readLines().first().split(',').size)
        // Rows are keyed by name, so a repeated name would keep only the last such row.
        val leads = rows(csv).associateBy { it["name"] }
        assertEquals(
            setOf("Smile Dental Clinic", "Lahore Dental Care", "Gulberg Dental Studio", "Bright Teeth Dental", "Model Town Dental Surgery", "Dr. Amna Orthodontics"),
            leads.keys,
        )
        val smile = leads.getValue("Smile Dental Clinic")
        assertEquals("+924235761234", smile["phone"])
        // phone_source points to the map element the phone came from, while email_source below
        // points to the page where the crawl found the address.
        assertEquals("https://www.openstreetmap.org/node/4410001001", smile["phone_source"])
        // Found on the site's contact page by the crawl.
        assertEquals("info@smiledental-lahore.example", smile["email"])
        assertEquals("https://smiledental-lahore.example/contact", smile["email_source"])
        // Its robots.txt forbids /contact, so the crawl finds no e-mail.
        assertEquals("", leads.getValue("Gulberg Dental Studio")["email"])
        assertEquals("info@lahoredentalcare.example", leads.getValue("Lahore Dental Care")["email"])
        // A listing whose website is a social profile is classified social_only.
        assertEquals("social_only", leads.getValue("Bright Teeth Dental")["website_status"])
    }

    @Test
    fun mainWithNoCrawlKeepsOnlyTheMapContacts() {
        val csv = File(dir, "leads.csv")
        // --no-crawl skips the crawl stage, so no [crawl] line is printed and e-mail stays empty
        // even for sites that list one.
        val console = run("Main", "dentist", "Lahore", "--out", csv.path, "--no-crawl")
        assertTrue(console, !console.contains("[crawl]"))
        val smile = rows(csv).single { it["name"] == "Smile Dental Clinic" }
        assertEquals("", smile["email"])
        // The website column still carries the URL from the map data.
        assertEquals("https://smiledental-lahore.example/", smile["website"])
    }

    @Test
    fun auditMainWritesTheReportWithCoverageAndTheSampleCsvBesideIt() {
        // The path is nested, so AuditMain has to create the audit directory itself.
        val md = File(dir, "audit/report.md")
        run("AuditMain", "dentist", "Lahore", md.path)
        val report = md.readText()
        assertTrue(report, report.contains("- Overpass query mode: area(3607612301) (limit 200)"))
        assertTrue(report, report.contains("- Elements returned: 6; with name: 6"))
        // Percentages are truncated: 4 of 6 named is 66.6 and prints 66, and 1 of 6 is 16.6 and
        // prints 16.
        assertTrue(report, report.contains("- Coverage among named: website 4 (66%), phone 4 (66%), email 1 (16%)"))
        assertTrue(!report.contains("Written"))
        // The sample CSV goes beside the report, with the same base name and a .csv suffix.
        val sample = rows(File(dir, "audit/report.csv"))
        // Website-first, then contact-first.
        assertEquals("Smile Dental Clinic", sample.first()["lead"])
        assertEquals("Dr. Amna Orthodontics", sample.last()["lead"])
        assertEquals(6, sample.size)
        val smile = sample.first()
        assertEquals("yes (OSM contact found on site)", smile["match"])
        assertEquals("info@smiledental-lahore.example", smile["crawl_email"])
        assertEquals("https://smiledental-lahore.example/contact", smile["crawl_email_source"])
        // A site that could not be fetched gets this distinct match value instead of a plain no.
        assertEquals("no (site unreachable/blocked)", sample.single { it["lead"] == "Model Town Dental Surgery" }["match"])
    }

    @Test
    fun auditMainAsksTheBboxWhenTheAreaIsEmptyAndStopsOnAnUnknownNiche() {
        val md = File(dir, "gym.md")
        // For gym in Karachi the area query returns nothing, so the report records the fallback to
        // the bounding box along with its bounds.
        run("AuditMain", "gym", "Karachi", md.path)
        val report = md.readText()
        assertTrue(report, report.contains("- area query returned 0 -> bbox fallback [24.75, 66.85, 25.25, 67.45]"))
        assertTrue(report, report.contains("- Overpass query mode: bbox (limit 200)"))
        // With no elements, the sample CSV holds only its header line.
        assertEquals(listOf("lead,osm_url,website,match,osm_phone,osm_email,crawl_phone,crawl_phone_source,crawl_email,crawl_email_source"), File(dir, "gym.csv").readLines())

        val e = try {
            // run rethrows the program's own exception, so the unknown niche arrives here as an
            // IllegalStateException.
            run("AuditMain", "escape room", "Karachi", File(dir, "escape.md").path)
            null
        } catch (e: IllegalStateException) {
            e
        }
        assertEquals("Unknown niche escape room", e?.message)
        // The niche check fails before the report is written, so no file is left behind.
        assertTrue(!File(dir, "escape.md").exists())
    }
}
