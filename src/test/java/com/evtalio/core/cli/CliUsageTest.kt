/*
 * Checks how the two programs reject too few arguments. Main ends the process, so it runs in a
 * child JVM and the test inspects its stderr and exit code; AuditMain throws instead, so it is
 * called by reflection in this JVM and the cause is unwrapped.
 */
package com.evtalio.core.cli

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CliUsageTest {

    @Test
    fun mainWithFewerThanTwoArgumentsPrintsUsageAndExitsOne() {
        // Main ends the JVM with exitProcess, so it runs in a child JVM on the test class path.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val proc = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.evtalio.core.cli.MainKt", "dentist")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        // stderr is read to its end before waitFor, and stdout is discarded, so the child cannot
        // block on a full pipe.
        val err = proc.errorStream.bufferedReader().readText()
        assertTrue(proc.waitFor(60, TimeUnit.SECONDS))
        assertEquals(1, proc.exitValue())
        assertTrue(err, err.startsWith("Usage: niche city"))
    }

    @Test
    fun auditMainWithoutOutputPathFailsWithUsage() {
        val main = Class.forName("com.evtalio.core.cli.AuditMainKt").getMethod("main", Array<String>::class.java)
        val e = try {
            main.invoke(null, arrayOf("dentist", "Karachi"))
            null
        } catch (e: InvocationTargetException) {
            e.targetException
        }
        assertTrue(e is IllegalArgumentException)
        assertEquals("Usage: <niche> <city> <out.md> [--email x@y.z]", e!!.message)
    }
}
