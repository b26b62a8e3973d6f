package com.evtalio.core.model

import com.evtalio.core.normalize.Socials

/** Contact info found for a business: emails, phones and social links. */
data class ContactHints(
    val emails: List<String> = emptyList(),
    val phones: List<String> = emptyList(),
    /** Where the email came from, if known. */
    val emailSource: String? = null,
    /** Where the phone came from, if known. */
    val phoneSource: String? = null,
    val socials: Socials = Socials(),
)
