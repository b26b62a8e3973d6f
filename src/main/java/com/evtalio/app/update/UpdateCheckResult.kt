package com.evtalio.app.update

/**
 * Outcome of a check against the remote version manifest.
 */
sealed class UpdateCheckResult {
    data object UpToDate : UpdateCheckResult()
    data class Available(val manifest: VersionManifest) : UpdateCheckResult()
    data class Failed(val message: String) : UpdateCheckResult()
}
