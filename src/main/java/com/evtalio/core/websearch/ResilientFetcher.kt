package com.evtalio.core.websearch

/**
 * Wraps a **primary** page fetcher with a **fallback** ([own]):
 *
 *  - It starts calling the primary; while that works, everything flows through it.
 *  - The first time the primary fails with an [ErrorKind.AUTH] or [ErrorKind.QUOTA] failure, it is
 *    **disabled** and every later fetch goes straight to the own fetcher.
 *  - If the primary returns `null` or fails in any other way, we quietly fall back for that one URL
 *    but keep the primary alive for other pages.
 */
class ResilientFetcher(
    private val primary: PageFetcher,
    private val own: PageFetcher,
    private val onWarning: (String) -> Unit = {},
) : PageFetcher {

    // Written by whichever fetch hits AUTH or QUOTA and read by concurrent fetches; once true it
    // is never reset for this instance.
    @Volatile
    private var primaryDisabled = false

    override suspend fun fetch(url: String): FetchedPage? {
        if (!primaryDisabled) {
            try {
                val page = primary.fetch(url)
                // A null page is not treated as an error and leaves the primary enabled.
                if (page != null) return page
            } catch (e: ProviderException) {
                if (e.kind == ErrorKind.AUTH || e.kind == ErrorKind.QUOTA) {
                    // Primary is out of credits or rejected its key — stop sending requests to it.
                    primaryDisabled = true
                    onWarning("${e.provider.label} unavailable (${e.kind}) - using the built-in crawler")
                }
                // Other failures fall through to the own crawler for this URL only.
            }
        }
        // Reached when the primary is disabled, returned null, or threw a non-disabling
        // ProviderException; other exception types are not caught and propagate.
        return own.fetch(url)
    }
}
