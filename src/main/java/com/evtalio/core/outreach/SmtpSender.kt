/*
 * Delivers one outreach email per call over SMTP and reports the outcome as a SendResult. send
 * runs deliver on the IO dispatcher: deliver connects a plain socket, wraps it in TLS at once for
 * SSL mode or after a STARTTLS exchange, sends EHLO, logs in if a user is set, then runs MAIL
 * FROM, RCPT TO and DATA. Session holds the socket with its reader and writer, and rebind must
 * swap all three whenever the socket changes. Any unexpected reply code becomes an SmtpReply,
 * which send turns into a retryable or final result; every error text has the password removed
 * before it is returned.
 */
package com.evtalio.core.outreach

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends over a plain SMTP connection: STARTTLS or implicit SSL depending on the security
 * mode, AUTH LOGIN/PLAIN, and one DATA transaction per message. Every reply is checked; a
 * 4xx reply counts as a transient failure, anything else as permanent.
 */
class SmtpSender(
    private val config: SmtpConfig,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 20_000,
    /** Null uses the platform default. */
    private val socketFactory: SSLSocketFactory? = null,
) : EmailSender {

    override suspend fun send(email: OutreachEmail): SendResult =
        withContext(Dispatchers.IO) {
            // SmtpReply extends Exception, so its handler must stay ahead of the generic one or
            // reply codes would be lost.
            try {
                deliver(email)
                SendResult.OK
            } catch (reply: SmtpReply) {
                // The host spoke and refused: a 5xx is final for this address, a 4xx
                // is transient.
                SendResult(
                    ok = false,
                    retryable = reply.code in 400..499,
                    message = Redact.secrets(reply.message ?: "", config.password),
                )
            } catch (e: IOException) {
                // Dropped connections and timeouts are reported as retryable.
                SendResult.transient(
                    Redact.secrets("Connection problem: ${e.message ?: e.javaClass.simpleName}", config.password),
                )
            } catch (e: Exception) {
                // Any other error is reported as final.
                SendResult.permanent(Redact.secrets(e.message ?: e.javaClass.simpleName, config.password))
            }
        }

    /** Carries an SMTP reply code with its message. */
    private class SmtpReply(val code: Int, message: String) : Exception(message)

    /** One conversation with the server, on whatever socket is current. */
    private class Session(var socket: Socket) {
        var reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
        var writer = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)

        /**
         * After a TLS upgrade, reads and writes must use the SSLSocket's streams; keeping the old
         * ones would send traffic unencrypted.
         */
        fun rebind(s: Socket) {
            socket = s
            reader = s.getInputStream().bufferedReader(Charsets.UTF_8)
            writer = OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8)
        }

        fun line(text: String) {
            writer.write(text)
            writer.write("\r\n")
            writer.flush()
        }

        /** Read one full reply, following multi-line continuations. */
        fun reply(): Pair<Int, List<String>> {
            val lines = mutableListOf<String>()
            while (true) {
                val l = reader.readLine() ?: throw IOException("Server closed the connection")
                if (l.length < 3) throw IOException("Unexpected server reply")
                lines += l
                if (l.length == 3 || l[3] != '-') break
            }
            val code = lines.last().substring(0, 3).toIntOrNull()
                ?: throw IOException("Unexpected server reply")
            return code to lines.map { it.drop(4) }
        }
    }

    /**
     * Returns the reply text with code prefixes removed; on a mismatch, only the first line goes
     * into the error.
     */
    private fun Session.expect(ok: IntArray, what: String): List<String> {
        val (code, lines) = reply()
        if (code !in ok) {
            throw SmtpReply(code, "$what: $code ${lines.firstOrNull().orEmpty()}".trim())
        }
        return lines
    }

    private fun tls(base: Socket): SSLSocket {
        val factory = socketFactory ?: SSLSocketFactory.getDefault() as SSLSocketFactory
        // The TLS layer wraps the existing connection, and closing it also closes the plain socket
        // underneath.
        val ssl = factory.createSocket(base, config.host, config.port, true) as SSLSocket
        val params = ssl.sslParameters
        params.endpointIdentificationAlgorithm = "HTTPS" // the cert must match the server's name
        ssl.sslParameters = params
        ssl.soTimeout = readTimeoutMs
        ssl.startHandshake()
        return ssl
    }

    private fun deliver(email: OutreachEmail) {
        val plain = Socket()
        plain.connect(InetSocketAddress(config.host, config.port), connectTimeoutMs)
        plain.soTimeout = readTimeoutMs
        val s = Session(plain)
        try {
            // In implicit SSL mode the handshake happens before the server greeting is read.
            if (config.security == SmtpSecurity.SSL) s.rebind(tls(plain))

            s.expect(intArrayOf(220), "Server greeting")
            var caps = ehlo(s)

            if (config.security == SmtpSecurity.STARTTLS) {
                // caps holds the EHLO lines without their "250-" prefixes, so each capability is
                // matched as a whole line.
                if (caps.none { it.equals("STARTTLS", ignoreCase = true) }) {
                    throw SmtpReply(530, "The server does not offer encryption (STARTTLS)")
                }
                s.line("STARTTLS")
                s.expect(intArrayOf(220), "STARTTLS")
                s.rebind(tls(s.socket))
                caps = ehlo(s) // must re-EHLO on the encrypted channel
            }

            // A blank user name skips login entirely.
            if (config.user.isNotBlank()) authenticate(s, caps)

            s.line("MAIL FROM:<${MailText.clean(config.fromEmail)}>")
            s.expect(intArrayOf(250), "Sender rejected")
            s.line("RCPT TO:<${MailText.clean(email.to)}>")
            s.expect(intArrayOf(250, 251), "Recipient rejected")
            s.line("DATA")
            s.expect(intArrayOf(354), "Message refused")
            val data = MailText.message(config.fromName, config.fromEmail, email)
            // Dot-stuffing: lines starting with "." get an extra leading dot.
            val stuffed = data.split("\r\n").joinToString("\r\n") {
                if (it.startsWith(".")) ".$it" else it
            }
            // The terminator follows the body directly, so the lone dot is on its own line only if
            // the body ends with CRLF.
            s.writer.write(stuffed)
            s.writer.write(".\r\n")
            s.writer.flush()
            s.expect(intArrayOf(250), "Message not accepted")
            // The message is already accepted here, so a failed QUIT is ignored.
            runCatching { s.line("QUIT") }
        } finally {
            // After an upgrade this is the SSLSocket, and closing it closes the plain socket too.
            runCatching { s.socket.close() }
        }
    }

    private fun ehlo(s: Session): List<String> {
        s.line("EHLO evtalio.example")
        return s.expect(intArrayOf(250), "EHLO")
    }

    private fun authenticate(s: Session, caps: List<String>) {
        // "AUTH PLAIN LOGIN" becomes ["PLAIN", "LOGIN"]; the form "AUTH=LOGIN" becomes ["",
        // "LOGIN"]; with no AUTH line, the list is empty.
        val offered = caps.firstOrNull { it.startsWith("AUTH", ignoreCase = true) }
            ?.drop(4)?.trim()?.uppercase()?.split(' ', '=') ?: emptyList()
        val enc = Base64.getEncoder()
        fun b64(t: String) = enc.encodeToString(t.toByteArray(Charsets.UTF_8))
        // PLAIN is preferred because it needs one round trip.
        when {
            "PLAIN" in offered -> {
                // The authorization identity is left empty, followed by the user and the password,
                // each preceded by a NUL byte.
                s.line("AUTH PLAIN " + b64("\u0000${config.user}\u0000${config.password}"))
                expectAuth(s)
            }
            "LOGIN" in offered -> {
                s.line("AUTH LOGIN")
                s.expect(intArrayOf(334), "Login")
                s.line(b64(config.user))
                s.expect(intArrayOf(334), "Login")
                s.line(b64(config.password))
                expectAuth(s)
            }
            else -> throw SmtpReply(530, "The server does not accept a password login")
        }
    }

    private fun expectAuth(s: Session) {
        val (code, _) = s.reply()
        // A 4xx code is kept so send marks it retryable; any other failure, such as 501, becomes
        // 535 and is final.
        if (code != 235) {
            throw SmtpReply(
                code = if (code in 400..499) code else 535,
                message = "Sign-in failed ($code): check the SMTP user name and password",
            )
        }
    }
}
