/*
 * Checks secret redaction and both email senders against local fakes: an OkHttp interceptor plays
 * the Resend API and records each request, and a one-connection socket server plays a plain SMTP
 * peer and records every line it reads. Results are compared with SendResult values for success,
 * retryable failure and permanent failure, and error messages are expected with the API key masked
 * as ***.
 */
package com.evtalio.core.outreach

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SendersTest {

    private val email = OutreachEmail("owner@shop.example", "Hello", "Body line\n.dot line")

    @Test
    fun redactRemovesSecretsOfSixOrMoreCharacters() {
        // Both copies of the eight-character secret are masked, while the five-character pin below
        // stays, being under six characters.
        assertEquals("auth *** failed ***", Redact.secrets("auth hunter22 failed hunter22", "hunter22"))
        assertEquals("pin 12345", Redact.secrets("pin 12345", "12345"))
    }

    /** A Resend API answering every call with [code] (or failing the connection when null). */
    private fun resend(code: Int?, seen: MutableList<String> = mutableListOf()) = ResendSender(
        "re_secret_key", "me@mine.example", "Sara",
        OkHttpClient.Builder().addInterceptor { chain ->
            val req = chain.request()
            // Records method, URL, bearer header and body, read through an okio Buffer, so the
            // exact JSON sent can be compared.
            seen += "${req.method} ${req.url} ${req.header("Authorization")} " + Buffer().also { req.body!!.writeTo(it) }.readUtf8()
            // A null code fails the call before any response, which the sender is expected to
            // report as a transient connection problem.
            if (code == null) throw IOException("refused")
            Response.Builder().request(req).protocol(Protocol.HTTP_1_1).code(code).message("x")
                .body("""{"message":"bad key re_secret_key"}""".toResponseBody()).build()
        }.build(),
    )

    @Test
    fun resendMapsStatusesToResults() = runBlocking {
        val seen = mutableListOf<String>()
        assertEquals(SendResult.OK, resend(200, seen).send(email))
        assertEquals(
            "POST https://api.resend.com/emails Bearer re_secret_key " +
                """{"from":"Sara <me@mine.example>","to":["owner@shop.example"],"subject":"Hello","text":"Body line\n.dot line"}""",
            seen.single(),
        )
        // 429 is expected to map to a retryable result and 403 to a permanent one.
        assertEquals(SendResult.transient("Resend HTTP 429: {\"message\":\"bad key ***\"}"), resend(429).send(email))
        assertEquals(SendResult.permanent("Resend HTTP 403: {\"message\":\"bad key ***\"}"), resend(403).send(email))
        assertEquals(SendResult.transient("Connection problem: refused"), resend(null).send(email))
    }

    /** One-connection plain SMTP peer; [rcptReply] is its answer to RCPT TO. Returns the port and the lines it read. */
    private fun smtpPeer(rcptReply: String): Pair<Int, MutableList<String>> {
        // Port 0 takes any free loopback port; server.use closes the listener after the single
        // session, and the daemon thread cannot keep the JVM alive.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val got = java.util.Collections.synchronizedList(mutableListOf<String>())
        thread(isDaemon = true) {
            server.use { ss ->
                ss.accept().use { s ->
                    val r = s.getInputStream().bufferedReader()
                    val w = s.getOutputStream().writer()
                    fun say(t: String) { w.write(t + "\r\n"); w.flush() }
                    say("220 peer")
                    while (true) {
                        val l = r.readLine() ?: break
                        got += l
                        when {
                            // The two-line EHLO reply advertises AUTH PLAIN, which the sender is
                            // expected to use.
                            l.startsWith("EHLO") -> say("250-peer\r\n250 AUTH PLAIN LOGIN")
                            l.startsWith("AUTH PLAIN") -> say("235 ok")
                            l.startsWith("RCPT") -> say(rcptReply)
                            l == "DATA" -> say("354 go")
                            l == "." -> say("250 queued")
                            l == "QUIT" -> { say("221 bye"); break }
                            // Lines matching no branch, such as headers and body lines after DATA,
                            // get no reply, as SMTP answers only the closing dot.
                            l.startsWith("MAIL") -> say("250 ok")
                        }
                    }
                }
            }
        }
        return server.localPort to got
    }

    private fun smtp(port: Int, name: String = "Sara") =
        SmtpSender(SmtpConfig("127.0.0.1", port, "me", "s3cret-pass", name, "me@mine.example", SmtpSecurity.NONE))

    @Test
    fun smtpSignsInSendsAndMapsReplies() = runBlocking {
        val (port, got) = smtpPeer("250 ok")
        assertEquals(SendResult.OK, smtp(port).send(email))
        // The AUTH PLAIN argument is base64 of NUL, user, NUL, password, with an empty
        // authorization identity.
        assertTrue(got.contains("AUTH PLAIN " + java.util.Base64.getEncoder().encodeToString("\u0000me\u0000s3cret-pass".toByteArray())))
        assertTrue(got.containsAll(listOf("MAIL FROM:<me@mine.example>", "RCPT TO:<owner@shop.example>", "From: Sara <me@mine.example>", "Subject: Hello")))

        // A name with a comma is quoted, so it stays one address.
        val (named, gotNamed) = smtpPeer("250 ok")
        smtp(named, "Khan, Sara").send(email)
        assertTrue(gotNamed.contains("From: \"Khan, Sara\" <me@mine.example>"))

        // A 4xx RCPT reply is expected to set the second flag and a 5xx one to clear it, the usual
        // temporary versus permanent SMTP split.
        assertEquals(SendResult(false, true, "Recipient rejected: 451 busy"), smtp(smtpPeer("451 busy").first).send(email))
        assertEquals(SendResult(false, false, "Recipient rejected: 550 no user"), smtp(smtpPeer("550 no user").first).send(email))
    }
}
