package com.evtalio.app.data

/**
 * Time math for an in-flight lead search — pure and Android-free.
 *
 * The clock counts UP; the ETA below is labelled an estimate and only shows once there
 * is a real figure to extrapolate from.
 */
object SearchTiming {

    /** No ETA before this much time has elapsed. */
    const val ETA_WARMUP_MS = 3_000L

    /** The elapsed clock as "mm:ss", or "h:mm:ss" once past an hour. */
    fun elapsedText(elapsedMs: Long): String {
        // Example: 3_725_000 ms is 3725 s, shown as 1:02:05.
        val total = elapsedMs.coerceAtLeast(0L) / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    /**
     * Remaining time extrapolated linearly from the elapsed time and the percent done.
     * Null = not known yet.
     */
    fun remainingMs(elapsedMs: Long, percent: Int): Long? {
        // percent <= 0 also rules out dividing by zero and the indeterminate -1.
        if (elapsedMs < ETA_WARMUP_MS || percent <= 0) return null
        if (percent >= 100) return 0
        // Example: 30_000 ms at 25% gives 75 * 30_000 / 25 = 90_000 ms left.
        return (100 - percent) * elapsedMs / percent
    }

    /** A labelled estimate of the time left, or a placeholder when none exists yet. */
    fun etaText(elapsedMs: Long, percent: Int): String {
        val remaining = remainingMs(elapsedMs, percent) ?: return "Calculating ETA…"
        if (remaining <= 0) return "Finishing…"
        // Rounds up, so 1_001 ms shows as 2s and a nonzero remainder never shows 0s.
        val secs = (remaining + 999) / 1000
        val text = when {
            secs < 60 -> "${secs}s"
            secs < 3600 -> "${secs / 60}m ${"%02d".format(secs % 60)}s"
            else -> "${secs / 3600}h ${"%02d".format(secs % 3600 / 60)}m"
        }
        return "ETA ~$text left"
    }

    /** Convenience: the full clock line for a run that began at [startedAt]. */
    fun line(startedAt: Long, now: Long, percent: Int): String {
        // A now earlier than startedAt clamps to zero elapsed.
        val elapsed = (now - startedAt).coerceAtLeast(0L)
        return "Elapsed ${elapsedText(elapsed)} · ${etaText(elapsed, percent)}"
    }
}
