/*
 * Maps rows of the Room table "leads" to and from the domain Lead. The two status fields are
 * stored as wire strings, and the three list fields are stored as JSON text. toLead reads a row
 * back into a Lead, and the companion's from builds a row from a Lead. Empty lists are stored as
 * null, and null, blank or unparsable text is read back as an empty list, so a round trip keeps
 * the list values.
 */
package com.evtalio.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evtalio.core.model.ContactAlt
import com.evtalio.core.model.Lead
import com.evtalio.core.model.LeadStatus
import com.evtalio.core.model.WebsiteStatus
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Because the id auto-generates, a row built with id 0 gets a key from Room when it is inserted.
 * The default createdAt is read when the object is built, but from always passes the Lead's own
 * value.
 */
@Entity(tableName = "leads")
data class LeadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: String,
    val name: String,
    val niche: String,
    val city: String,
    val area: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val website: String? = null,
    val websiteStatus: String = "not_listed",
    val phoneSource: String? = null,
    val emailSource: String? = null,
    val pitch: String? = null,
    val status: String = "new",
    val createdAt: Long = System.currentTimeMillis(),
    val verifiedAt: Long? = null,
    val origin: String = "osm",
    val sourceUrl: String? = null,
    val foundVia: String? = null,
    val provider: String? = null,
    /** JSON-encoded list of alternate contacts; null when empty. */
    val alternates: String? = null,
    /** JSON-encoded extra phone numbers; null when empty. */
    val otherPhones: String? = null,
    /** JSON-encoded extra email addresses; null when empty. */
    val otherEmails: String? = null,
    val facebook: String? = null,
    val instagram: String? = null,
    val linkedin: String? = null,
    val whatsapp: String? = null
) {
    /**
     * Both status strings are turned back into types through fromWire, and the JSON columns are
     * decoded. A damaged JSON column becomes an empty list here instead of causing an error.
     */
    fun toLead(): Lead = Lead(
        id = id,
        sourceId = sourceId,
        name = name,
        niche = niche,
        city = city,
        area = area,
        address = address,
        phone = phone,
        email = email,
        website = website,
        websiteStatus = WebsiteStatus.fromWire(websiteStatus),
        phoneSource = phoneSource,
        emailSource = emailSource,
        pitch = pitch,
        status = LeadStatus.fromWire(status),
        createdAt = createdAt,
        verifiedAt = verifiedAt,
        origin = origin,
        sourceUrl = sourceUrl,
        foundVia = foundVia,
        provider = provider,
        alternates = decodeAlternates(alternates),
        otherPhones = decodeList(otherPhones),
        otherEmails = decodeList(otherEmails),
        facebook = facebook,
        instagram = instagram,
        linkedin = linkedin,
        whatsapp = whatsapp
    )

    companion object {
        // Unknown keys are ignored, so stored ContactAlt JSON that has extra fields still decodes.
        private val json = Json { ignoreUnknownKeys = true }

        // Null, empty or whitespace-only text returns an empty list without running the parser.
        private fun decodeAlternates(raw: String?): List<ContactAlt> =
            if (raw.isNullOrBlank()) emptyList()
            else try {
                json.decodeFromString(ListSerializer(ContactAlt.serializer()), raw)
            } catch (e: Exception) {
                // Any decoding failure, such as malformed JSON or a missing required field, gives
                // an empty list.
                emptyList()
            }

        private fun decodeList(raw: String?): List<String> =
            if (raw.isNullOrBlank()) emptyList()
            else try {
                // For example, the text ["a","b"] decodes to the list a, b.
                json.decodeFromString(ListSerializer(String.serializer()), raw)
            } catch (e: Exception) {
                emptyList()
            }

        // An empty list becomes null, which decodeList turns back into an empty list, so []
        // round-trips as null then [].
        private fun encodeList(values: List<String>): String? =
            if (values.isEmpty()) null else json.encodeToString(ListSerializer(String.serializer()), values)

        // A null id becomes 0 so that Room assigns a new key. Alternates follow the same rule as
        // encodeList: an empty list is stored as null, and any other list as JSON.
        fun from(lead: Lead): LeadEntity = LeadEntity(
            id = lead.id ?: 0,
            sourceId = lead.sourceId,
            name = lead.name,
            niche = lead.niche,
            city = lead.city,
            area = lead.area,
            address = lead.address,
            phone = lead.phone,
            email = lead.email,
            website = lead.website,
            websiteStatus = lead.websiteStatus.wire(),
            phoneSource = lead.phoneSource,
            emailSource = lead.emailSource,
            pitch = lead.pitch,
            status = lead.status.wire(),
            createdAt = lead.createdAt,
            verifiedAt = lead.verifiedAt,
            origin = lead.origin,
            sourceUrl = lead.sourceUrl,
            foundVia = lead.foundVia,
            provider = lead.provider,
            alternates = if (lead.alternates.isEmpty()) null
                else json.encodeToString(ListSerializer(ContactAlt.serializer()), lead.alternates),
            otherPhones = encodeList(lead.otherPhones),
            otherEmails = encodeList(lead.otherEmails),
            facebook = lead.facebook,
            instagram = lead.instagram,
            linkedin = lead.linkedin,
            whatsapp = lead.whatsapp
        )
    }
}
