package com.evtalio.core.normalize

object EmailNormalizer {
    private val regex = Regex(
        """[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\.[a-zA-Z]{2,}""",
        RegexOption.IGNORE_CASE,
    )

    // Placeholder and infrastructure domains (including their subdomains)
    // that are never treated as a lead contact.
    private val JUNK_DOMAINS = setOf(
        "sentry.io", "wixpress.com", "example.com", "domain.com",
        "email.com", "yourdomain.com",
    )

    /** Returns the normalized email if [raw] is a plausible, non-junk address, else null. */
    fun normalize(raw: String): String? {
        // Lowercasing first lets distinct() in extract treat case variants as one address.
        val e = raw.trim().lowercase()
        if (!regex.matches(e)) return null
        if (e.endsWith(".png") || e.endsWith(".jpg") || e.endsWith(".gif") ||
            e.endsWith(".webp") || e.endsWith(".svg")
        ) return null
        val domain = e.substringAfter("@")
        // Matching on ".$it" catches subdomains like "mail.example.com" but not "notexample.com".
        if (JUNK_DOMAINS.any { domain == it || domain.endsWith(".$it") }) return null
        return e
    }

    fun extract(text: String): List<String> =
        regex.findAll(text).mapNotNull { normalize(it.value) }.distinct().toList()
}
