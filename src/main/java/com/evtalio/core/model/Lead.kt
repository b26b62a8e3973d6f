/*
 * Models one serializable business lead: a primary phone and email plus extra lists, four
 * social-link fields, and origin and verification metadata. Getter-only properties derive contact
 * checks and merged lists on each read, and withSocials returns a copy merged with another set of
 * socials.
 */
package com.evtalio.core.model

import com.evtalio.core.normalize.Socials
import kotlinx.serialization.Serializable

/**
 * Missing fields take their defaults when decoded; createdAt is set to the current epoch
 * milliseconds at construction.
 */
@Serializable
data class Lead(
    val id: Long? = null,
    val sourceId: String,
    val name: String,
    val niche: String,
    val city: String,
    val area: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val website: String? = null,
    val websiteStatus: WebsiteStatus = WebsiteStatus.NOT_LISTED,
    val phoneSource: String? = null,
    val emailSource: String? = null,
    val pitch: String? = null,
    val status: LeadStatus = LeadStatus.NEW,
    val createdAt: Long = System.currentTimeMillis(),
    val verifiedAt: Long? = null,
    val origin: String = Sources.OSM,
    val sourceUrl: String? = null,
    val foundVia: String? = null,
    val provider: String? = null,
    val alternates: List<ContactAlt> = emptyList(),
    val otherPhones: List<String> = emptyList(),
    val otherEmails: List<String> = emptyList(),
    val facebook: String? = null,
    val instagram: String? = null,
    val linkedin: String? = null,
    val whatsapp: String? = null,
) {
    /**
     * A blank phone, email or social does not count, but any entry in either list does, so
     * otherPhones = [""] still yields true.
     */
    val hasContact: Boolean
        get() = listOf(phone, email, facebook, instagram, linkedin, whatsapp)
            .any { !it.isNullOrBlank() } || otherPhones.isNotEmpty() || otherEmails.isNotEmpty()

    /**
     * Having no backing field, this is rebuilt from the four social fields on every read and is
     * not serialized.
     */
    val socials: Socials
        get() = Socials(facebook, instagram, linkedin, whatsapp)

    /** All phones including [otherPhones] (primary first, deduped). */
    val allPhones: List<String>
        get() = listOfNotNull(phone).plus(otherPhones).distinct()

    /** All emails including [otherEmails] (primary first, deduped). */
    val allEmails: List<String>
        get() = listOfNotNull(email).plus(otherEmails).distinct()

    /** Fill any empty social fields from [s]; never overwrite existing values. */
    fun withSocials(s: Socials): Lead = copy(
        facebook = facebook ?: s.facebook,
        instagram = instagram ?: s.instagram,
        linkedin = linkedin ?: s.linkedin,
        whatsapp = whatsapp ?: s.whatsapp,
    )
}
