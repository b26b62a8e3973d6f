package com.evtalio.core.websearch

import com.evtalio.core.normalize.EmailNormalizer
import com.evtalio.core.normalize.PhoneNormalizer
import com.evtalio.core.normalize.SocialLinks
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.jsoup.Jsoup
import java.net.URI

/** Pulls contact details from a page's HTML: schema.org JSON-LD first, then mailto/tel links, then text. */
object ContactExtractor {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // Business-ish schema.org types. NOT Person/CreativeWork/WebSite,
    // which describe authors, photos, blog posts and the site itself.
    private val businessType = Regex(
        "Business|Organization|Store|Restaurant|Dentist|Clinic|Hospital|Physician|Pharmacy|School|" +
            "Hotel|Salon|Gym|Establishment|Care|Home|Center|Centre|Agency",
        RegexOption.IGNORE_CASE
    )
    // Types that are never a subject business — drop these candidates outright.
    private val skipType = Regex(
        "^(WebSite|WebPage|BreadcrumbList|Article|BlogPosting|Person|ImageObject|SearchAction)$",
        RegexOption.IGNORE_CASE
    )

    fun parse(html: String, pageUrl: String, region: String = "PK"): PageInfo {
        val doc = Jsoup.parse(html, pageUrl)
        var name: String? = null
        var address: String? = null
        // Sets merge duplicates found by the JSON-LD, link and text passes, once normalized.
        val phones = mutableSetOf<String>()
        val emails = mutableSetOf<String>()
        val profileLinks = mutableListOf<String>()
        val schemaTypes = mutableSetOf<String>()

        // 1) JSON-LD — the first business object that declares a name/address wins;
        //    phones, emails and sameAs links are collected from all of them.
        for (script in doc.select("script[type=application/ld+json]")) {
            // A malformed JSON-LD block is skipped so that the other script blocks on the page are
            // still read.
            val root = try { json.parseToJsonElement(script.data()) } catch (_: Exception) { continue }
            for (obj in collectBusinessObjects(root)) {
                val objTypes = typesOf(obj)
                schemaTypes.addAll(objTypes)
                // A blank name does not claim the slot, so a later business object can still
                // supply one.
                if (name == null) name = obj.str("name")?.trim()?.takeIf { it.isNotBlank() }
                if (address == null) address = addressOf(obj)
                obj.str("telephone")?.let { tel ->
                    PhoneNormalizer.normalize(tel, region)?.let { phones += it }
                }
                profileLinks.addAll(sameAsOf(obj))
                obj.str("email")?.removePrefix("mailto:")?.let { e ->
                    EmailNormalizer.normalize(e)?.let { emails += it }
                }
            }
        }
        // 2) mailto: links
        for (a in doc.select("a[href^=mailto:]")) {
            // Query parameters such as "?subject=" are dropped before normalizing.
            EmailNormalizer.normalize(a.attr("href").removePrefix("mailto:").substringBefore("?"))?.let { emails += it }
        }
        // 3) tel: links
        for (a in doc.select("a[href^=tel:]")) {
            PhoneNormalizer.normalize(a.attr("href").removePrefix("tel:"), region)?.let { phones += it }
        }
        // 4) visible text
        val visible = doc.text()
        phones += PhoneNormalizer.extract(visible, region)
        emails += EmailNormalizer.extract(visible)
        // name fallback: og:site_name, then the <title> (cut at the first separator; a hyphen counts
        // only with a space on each side, so "Al-Noor Dental" stays whole)
        if (name == null) {
            // attr() gives an empty string when the meta tag is absent, so ifBlank falls through
            // to the title. "Acme Dental | Karachi" becomes "Acme Dental".
            name = doc.select("meta[property=og:site_name]").attr("content").trim().ifBlank { null }
                ?: doc.title().split(Regex("[|–—·]| - ")).firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
        }
        // Internal contact-ish links, for one level of depth crawl.
        val host = try { URI(pageUrl).host?.lowercase() } catch (_: Exception) { null }
        // Only links on exactly the page's host are kept, so a subdomain counts as foreign.
        // Fragments are cut before distinct(), so "/contact#form" and "/contact" collapse into
        // one. At most 3 are kept.
        val contactLinks = if (host == null) emptyList()
        else doc.select("a[href]")
            .map { it.attr("abs:href").substringBefore("#").trim() }
            .filter { href ->
                href.startsWith("http") &&
                    (try { URI(href).host?.lowercase() } catch (_: Exception) { null }) == host &&
                    contactLinkHint.any { href.lowercase().contains(it) }
            }
            .distinct().take(3)

        // Social profiles: schema.org sameAs plus any social anchors in the DOM, canonicalized to profiles.
        val domHrefs = doc.select("a[href]").map { it.attr("abs:href").ifBlank { it.attr("href") } }
        val socials = SocialLinks.fromHrefs(profileLinks + domHrefs)

        // textSample is lowercased and capped at 20,000 characters.
        return PageInfo(name, address, phones.toList(), emails.toList(), contactLinks, socials,
            textSample = (doc.title() + " " + visible).lowercase().take(20_000), title = doc.title(),
            types = schemaTypes.toList())
    }

    private fun collectBusinessObjects(el: JsonElement): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        when (el) {
            is JsonArray -> el.forEach { out += collectBusinessObjects(it) }
            is JsonObject -> {
                // Objects without @type are never collected. skipType must match the whole type,
                // so "LocalBusiness" is not excluded. businessType matches a substring, so
                // "HomeAndConstructionBusiness" qualifies.
                val types = typesOf(el)
                // Business types only, and exclude non-business types (WebSite/Article/Person/...).
                if (types.isNotEmpty() && types.none { skipType.matches(it) } &&
                    types.any { businessType.containsMatchIn(it) }
                ) out += el
                // Recurse into @graph even when this object itself was rejected. A WebSite or
                // WebPage wrapper often carries the business node only inside its graph.
                el["@graph"]?.let { out += collectBusinessObjects(it) }
            }
            else -> Unit
        }
        return out
    }

    private fun sameAsOf(o: JsonObject): List<String> = when (val s = o["sameAs"]) {
        is JsonPrimitive -> listOfNotNull(s.contentOrNull)
        is JsonArray -> s.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        else -> emptyList()
    }

    private fun typesOf(o: JsonObject): List<String> = when (val t = o["@type"]) {
        is JsonPrimitive -> listOfNotNull(t.contentOrNull)
        is JsonArray -> t.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        else -> emptyList()
    }

    /**
     * Missing parts are omitted rather than left as gaps, e.g. "12 Mall Rd, Lahore, Punjab" or
     * just "Lahore".
     */
    private fun addressOf(o: JsonObject): String? = when (val a = o["address"]) {
        is JsonPrimitive -> a.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
        is JsonObject -> listOfNotNull(
            a.str("streetAddress"), a.str("addressLocality"), a.str("addressRegion"),
        ).joinToString(", ").takeIf { it.isNotBlank() }
        else -> null
    }

    /**
     * Nested objects and arrays yield null, not their text.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private val contactLinkHint = listOf("contact", "about", "reach", "location", "find-us")
}
