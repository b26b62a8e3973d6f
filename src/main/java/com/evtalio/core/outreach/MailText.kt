package com.evtalio.core.outreach

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID

/**
 * RFC 2822 wire formatting for outbound mail: header sanitisation, RFC 2047 encoding of
 * non-ASCII text, base64 wrapping, and assembly of the complete message.
 */
object MailText {
    // Locale.US because these are fixed wire tokens, not user-facing strings: "EEE, d MMM yyyy" is
    // an RFC 2822 constant, and letting the locale vary would let a non-English device emit a date
    // that is not valid email.
    private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)

    /**
     * Strips CR and LF. Every header value runs through this because it is the cheapest reliable
     * defence against header injection: `"Acme\r\nBcc: evil@x"` must become one line, never
     * a second header the server honours.
     */
    fun clean(value: String): String = value.replace(Regex("[\\r\\n]+"), " ").trim()

    /**
     * A header address: the bare address when there is no name, otherwise `name <address>`. A name
     * holding a special character such as a comma or parenthesis is quoted, with `\` and `"` escaped.
     */
    fun address(name: String, email: String): String =
        if (name.isBlank()) clean(email) else "${phrase(encodeWord(clean(name)))} <${clean(email)}>"

    private fun phrase(word: String): String =
        if (word.none { it in "()<>[]:;@\\,.\"" }) word else "\"" + word.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /**
     * RFC 2047 Base64 encoded-word for anything non-ASCII; plain printable ASCII passes through
     * untouched.
     */
    fun encodeWord(text: String): String =
        if (text.all { it in ' '..'~' }) {
            text
        } else {
            // Example: "Café" becomes =?UTF-8?B?Q2Fmw6k=?= as a single encoded word.
            val encoded = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
            "=?UTF-8?B?$encoded?="
        }

    /**
     * The complete RFC 2822 message. Bare LF in the body is rewritten to CRLF without touching
     * already-correct CRLF.
     */
    fun message(fromName: String, fromEmail: String, email: OutreachEmail, now: ZonedDateTime = ZonedDateTime.now()): String {
        // An address with no '@' falls back to the mailer.example domain for the Message-ID.
        val domain = clean(fromEmail).substringAfter('@', "mailer.example")
        // Folding to LF first keeps existing CRLF from doubling; the base64 output wraps at 76
        // characters with CRLF breaks.
        val body = Base64.getMimeEncoder(76, "\r\n".toByteArray()).encodeToString(
            email.body.replace("\r\n", "\n").replace("\n", "\r\n").toByteArray(Charsets.UTF_8),
        )
        return buildString {
            append("From: ").append(address(fromName, fromEmail)).append("\r\n")
            append("To: ").append(clean(email.to)).append("\r\n")
            // Cleaning before encoding keeps CR or LF out of the encoded word.
            append("Subject: ").append(encodeWord(clean(email.subject))).append("\r\n")
            append("Date: ").append(now.format(DATE)).append("\r\n")
            // A random UUID gives each message its own id under the sender's domain.
            append("Message-ID: <").append(UUID.randomUUID()).append('@').append(domain).append(">\r\n")
            // Opt-out goes back to the sender's own address.
            append("List-Unsubscribe: <mailto:").append(clean(fromEmail)).append("?subject=stop>\r\n")
            append("MIME-Version: 1.0\r\n")
            append("Content-Type: text/plain; charset=UTF-8\r\n")
            append("Content-Transfer-Encoding: base64\r\n")
            // This blank line ends the headers; everything after it is the base64 body.
            append("\r\n")
            append(body).append("\r\n")
        }
    }
}
