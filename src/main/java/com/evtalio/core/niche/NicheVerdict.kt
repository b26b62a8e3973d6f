package com.evtalio.core.niche

/**
 * The outcome of checking one page against the niche.
 */
enum class NicheVerdict {
    /** On-niche. */
    MATCH,

    /** Not on-niche. */
    UNRELATED,

    /** A directory/list page. */
    DIRECTORY,
}
