package com.evtalio.core.websearch

/** Mapped, user-facing provider failure. */
class ProviderException(
    val provider: ProviderId,
    val kind: ErrorKind,
    message: String,
) : Exception(message)
