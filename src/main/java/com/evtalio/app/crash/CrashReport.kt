/*
 * Builds one text block from a throwable and its context: a header with app version, device,
 * formatted time and thread name, a blank line, then the stack trace. The whole block is passed
 * through redact and then cut to MAX_CHARS, so masking covers the header as well as the trace.
 */
package com.evtalio.app.crash

import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds the crash report text that gets saved, shown, and offered for sharing.
 * Kept free of Android types.
 */
object CrashReport {

  /**
   * take keeps the start, so the header and the top frames survive and the deepest frames and
   * causes are cut first.
   */
  private const val MAX_CHARS = 12_000

  // Values worth masking if they ever end up in an exception message: an API key
  // (AIza..., re_...), a key/token/password assignment, or an email address.
  private val SECRETS: List<Pair<Regex, String>> = listOf(
    Regex("(?i)(key|token|secret|password|authorization|bearer)([=:\\s\"']+)[A-Za-z0-9._\\-]{8,}") to "$1$2***",
    Regex("AIza[0-9A-Za-z_\\-]{20,}") to "***",
    Regex("re_[A-Za-z0-9_]{8,}") to "***",
    Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}") to "[email]",
  )

  /**
   * Each pattern runs on the output of the one before it, in list order.
   */
  fun redact(text: String): String {
    var out = text
    for ((regex, replacement) in SECRETS) out = regex.replace(out, replacement)
    return out
  }

  fun stackTrace(error: Throwable): String {
    val sw = StringWriter()
    error.printStackTrace(PrintWriter(sw))
    return sw.toString()
  }

  fun format(
    thread: String,
    error: Throwable,
    appVersion: String,
    device: String,
    atMs: Long,
  ): String {
    // Z prints a numeric offset such as +0100, and Locale.US keeps the digits ASCII on any device.
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date(atMs))
    val head = buildString {
      appendLine("EvtaLio crash report")
      appendLine("App: $appVersion")
      appendLine("Device: $device")
      appendLine("Time: $time")
      appendLine("Thread: $thread")
      appendLine()
    }
    val trace = runCatching { stackTrace(error) }
      // A throw inside Throwable.printStackTrace must not lose the whole
      // report — fall back to class + message.
      .getOrElse { "${error.javaClass.name}: ${error.message}" }
    return redact(head + trace).take(MAX_CHARS)
  }
}
