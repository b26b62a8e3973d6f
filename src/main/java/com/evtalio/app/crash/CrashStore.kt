/*
 * Keeps one report file and a separate marker file in the given folder. write overwrites both, so
 * only the latest report survives. read, pending, markShown and clear all work from those two
 * files on disk, with nothing held in memory.
 */
package com.evtalio.app.crash

import java.io.File

/**
 * Reads and writes the single latest crash report under the app's private files dir.
 *
 * The crash process can be killed the instant after [write] returns, so [pending]
 * is the durable "there is a report that has not been shown yet" signal — read it
 * back instead of trusting an in-memory callback.
 */
class CrashStore(private val dir: File) {

  private val report get() = File(dir, "last-crash.txt")
  private val pendingMarker get() = File(dir, "last-crash.pending")

  fun write(text: String) {
    dir.mkdirs()
    report.writeText(text)
    // The marker is written after the report, so an existing marker means the report write had
    // finished.
    pendingMarker.writeText("1")
  }

  fun read(): String? = if (report.isFile) report.readText().ifBlank { null } else null

  /**
   * A marker whose report is missing or blank does not count as pending.
   */
  val pending: Boolean get() = pendingMarker.exists() && read() != null

  /** Mark the report as surfaced so it is shown only once, not on every launch. */
  fun markShown() { pendingMarker.delete() }

  /**
   * Unlike markShown, this also deletes the report, so read returns null afterward.
   */
  fun clear() {
    report.delete()
    pendingMarker.delete()
  }
}
