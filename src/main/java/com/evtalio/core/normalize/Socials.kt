package com.evtalio.core.normalize

/** Social links found alongside a business, one canonical URL per platform. */
data class Socials(
    val facebook: String? = null,
    val instagram: String? = null,
    val linkedin: String? = null,
    val whatsapp: String? = null,
) {
    val isEmpty: Boolean get() = facebook == null && instagram == null && linkedin == null && whatsapp == null

    /** First non-null wins, field by field — used to fold in several candidate links. */
    fun orElse(other: Socials) = Socials(
        facebook = facebook ?: other.facebook,
        instagram = instagram ?: other.instagram,
        linkedin = linkedin ?: other.linkedin,
        whatsapp = whatsapp ?: other.whatsapp,
    )

    /** `(label, url)` pairs for display. */
    fun asList(): List<Pair<String, String>> = listOfNotNull(
        facebook?.let { "Facebook" to it },
        instagram?.let { "Instagram" to it },
        linkedin?.let { "LinkedIn" to it },
        whatsapp?.let { "WhatsApp" to it },
    )
}
