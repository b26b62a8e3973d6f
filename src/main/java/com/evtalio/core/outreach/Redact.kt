package com.evtalio.core.outreach

import com.evtalio.core.websearch.ProviderHttp

/** Keeps secrets out of stored error text. */
object Redact {
    /** [text] with every occurrence of [secret] replaced (secrets shorter than 6 characters are left alone). */
    fun secrets(text: String, secret: String): String = ProviderHttp.scrub(text, secret)
}
