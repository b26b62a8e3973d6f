/*
 * Tests UpdateChecker's rules: which HTTPS URLs are allowed, when the update manifest is offered
 * given the installed build and the device's API level, and how downloadApk treats redirects.
 * ShadowInstalledBuild22 pins currentVersionCode to 22, and only the test whose Config names it
 * and instruments the update package sees that value. peer() starts a TLS server on the loopback
 * address that answers two paths with a 302 and everything else with a four-byte body. The
 * download test reaches that server under the updates.example host name on the server's port.
 */
package com.evtalio.app.update

import android.os.Build
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/** The installed app is already build 22 (the stand-in's newest). */
@Implements(UpdateChecker::class)
class ShadowInstalledBuild22 {
    /**
     * Robolectric applies this replacement only to tests whose Config lists the shadow and
     * instruments com.evtalio.app.update. The value 22 equals the manifest's build number, so
     * checkForUpdate finds nothing newer.
     */
    @Implementation
    protected fun currentVersionCode(): Int = 22
}

/** The update manifest and APK rules, against the updates.example stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    @Test
    fun onlyHttpsUpdateHostsAreAllowed() {
        assertTrue(UpdateChecker.isAllowedHttpsUrl("https://updates.example/downloads/a.apk"))
        assertTrue(UpdateChecker.isAllowedHttpsUrl("https://WWW.updates.example/a.apk"))
        assertFalse(UpdateChecker.isAllowedHttpsUrl("http://updates.example/a.apk"))
        assertFalse(UpdateChecker.isAllowedHttpsUrl("https://updates.example.leads.example/a.apk"))
        assertFalse(UpdateChecker.isAllowedHttpsUrl("https://leads.example/updates.example/a.apk"))
    }

    @Test
    fun newerBuildIsOfferedOnlyWhenThisAndroidIsNewEnough() = runBlocking {
        // If the result is not Available, the cast throws and the test fails before the manifest
        // is compared.
        val offered = UpdateChecker.checkForUpdate() as UpdateCheckResult.Available
        assertEquals(VersionManifest(22, "1.3.0", "https://updates.example/downloads/evtalio-1.3.0.apk", 26), offered.manifest)
        val sdk = Build.VERSION.SDK_INT
        // 25 is one below the manifest's 26, so the same manifest now yields Failed. The finally
        // block puts the real SDK_INT back so later tests in this JVM see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            assertEquals(UpdateCheckResult.Failed("Update needs Android API 26+"), UpdateChecker.checkForUpdate())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    @Config(shadows = [ShadowInstalledBuild22::class], instrumentedPackages = ["com.evtalio.app.update"])
    fun sameBuildIsUpToDate() = runBlocking {
        assertEquals(UpdateCheckResult.UpToDate, UpdateChecker.checkForUpdate())
    }

    /** An HTTPS peer on this machine with the stand-ins' certificate: /moved.apk and /away.apk redirect, the rest is an APK. */
    private fun peer(): HttpsServer {
        // The regex removes the PEM BEGIN and END lines, and the MIME decoder skips the line
        // breaks that are left, leaving the PKCS#8 DER bytes of the private key.
        val certs = CertificateFactory.getInstance("X.509").generateCertificates(File("stubs/run/server.pem").inputStream())
        val der = Base64.getMimeDecoder().decode(File("stubs/run/server.key").readText().replace(Regex("-----[A-Z ]+-----"), ""))
        val pw = "pw".toCharArray()
        // The in-memory PKCS12 store holds the key and certificate chain under alias "k". The
        // KeyManagerFactory below must be given the same password to unlock it.
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("k", KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der)), pw, certs.toTypedArray())
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pw) }
        // Port 0 lets the OS pick a free port. It is read back below because both the redirect
        // targets and the test's base URL need it.
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // No trust managers are passed, so the context only serves this key to clients and checks
        // no client certificates.
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        val port = server.address.port
        // /moved.apk redirects to the www host, which the allowlist accepts, and /away.apk
        // redirects to leads.example, which it rejects. Every other path returns 200 with the
        // 4-byte body "APK!", matching the length sent in the header.
        server.createContext("/") { ex ->
            val location = mapOf(
                "/moved.apk" to "https://www.updates.example:$port/app.apk",
                "/away.apk" to "https://leads.example:$port/app.apk",
            )[ex.requestURI.path]
            ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            if (location != null) {
                ex.responseHeaders.add("Location", location)
                // A length of -1 sends the 302 with no response body.
                ex.sendResponseHeaders(302, -1)
            } else {
                ex.sendResponseHeaders(200, 4)
                ex.responseBody.write("APK!".toByteArray())
            }
            ex.close()
        }
        return server.apply { start() }
    }

    @Test
    fun everyRedirectHopMustBeAnAllowedHost() = runBlocking {
        val server = peer()
        val base = "https://updates.example:${server.address.port}"
        try {
            val got = mutableListOf<Int>()
            // The progress callback collects every value. After following the redirect to the www
            // host, the last value must be 100 and the saved file must hold the four bytes the
            // server sent.
            val apk = UpdateChecker.downloadApk(ApplicationProvider.getApplicationContext(), "$base/moved.apk") { got += it }
            assertEquals("APK!" to 100, apk.readText() to got.last())
            // runCatching keeps the failure so its message can be checked. If the error is not an
            // IOException, the cast fails the test.
            val refused = runCatching { UpdateChecker.downloadApk(ApplicationProvider.getApplicationContext(), "$base/away.apk") {} }
            assertEquals("Redirect target not allowlisted", (refused.exceptionOrNull() as IOException).message)
        } finally {
            // Stopping in finally frees the port and the server thread even when an assertion
            // above fails.
            server.stop(0)
        }
    }
}
