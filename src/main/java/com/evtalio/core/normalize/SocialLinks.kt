/*
 * Turns raw link strings and OpenStreetMap tags into a Socials value holding at most one URL each
 * for Facebook, Instagram, LinkedIn and WhatsApp. fromHref classifies one link by its lowercased
 * host and hands the path to a per-platform helper, returning a Socials with a single field set,
 * or null. fromHrefs folds many links through Socials.orElse so the earliest usable link per
 * platform wins. fromOsmTags turns bare tag values into URLs and sends them back through fromHref.
 */
package com.evtalio.core.normalize

import java.net.URI
import java.net.URLDecoder

object SocialLinks {

    /** Fold many link strings into the first usable link per platform. */
    fun fromHrefs(hrefs: Iterable<String>): Socials {
        // Starts empty; orElse keeps fields already set, so later links only fill gaps.
        var acc = Socials()
        for (href in hrefs) {
            val found = fromHref(href) ?: continue
            acc = acc.orElse(found)
            // Once all four platforms are filled, no later link can change the result.
            if (acc.facebook != null && acc.instagram != null &&
                acc.linkedin != null && acc.whatsapp != null
            ) break
        }
        return acc
    }

    /** Classify a single href or `whatsapp://` link; `null` if it isn't a social link. */
    fun fromHref(raw: String): Socials? {
        val s = raw.trim()
        if (s.isEmpty()) return null

        if (s.startsWith("whatsapp://", ignoreCase = true)) {
            val qs = s.substringAfter('?', "")
            return phoneParam(qs)?.let { Socials(whatsapp = "https://wa.me/$it") }
        }

        val uri = try {
            val abs = if (s.startsWith("http://", true) || s.startsWith("https://", true)) s else "https://$s"
            URI(abs)
        } catch (e: Exception) {
            return null
        }

        // A URI with no host yields null.
        val host = uri.host?.lowercase()
            ?.removePrefix("")?.removePrefix("")?.removePrefix("web.")?.removePrefix("mobile.")
            ?: return null
        // Uses rawPath, so percent-escapes stay encoded in the URLs built from these segments.
        val parts = uri.rawPath.orEmpty().split(*charArrayOf()).filter { it.isNotEmpty() }

        return when {
            host == "facebook.com" || host == "" ->
                facebook(parts, uri.rawQuery)?.let { Socials(facebook = it) }
            host == "instagram.com" -> {
                // Only the first segment counts, and reserved words are rejected
                // case-insensitively, so instagram.com/explore/x gives null.
                val name = parts.firstOrNull()?.takeIf { it.lowercase() !in igReserved && handle.matches(it) }
                name?.let { Socials(instagram = "https://www.instagram.com/${it.trimStart('@')}/") }
            }
            host == "linkedin.com" || host.endsWith(".linkedin.com") ->
                linkedin(parts)?.let { Socials(linkedin = it) }
            host == "" -> whatsappMe(parts)?.let { Socials(whatsapp = it) }
            (host == "api.whatsapp.com" || host == "whatsapp.com") && parts.firstOrNull() == "send" ->
                phoneParam(uri.rawQuery.orEmpty())?.let { Socials(whatsapp = "https://wa.me/$it") }
            else -> null
        }
    }

    // ---------- per-platform parsing ----------

    private fun facebook(parts: List<String>, query: String?): String? {
        val first = parts.firstOrNull() ?: return null
        val head = first.lowercase()
        return when {
            // The id must be all digits, otherwise null.
            head == "profile.php" -> {
                val id = (query ?: "").split(*charArrayOf()).firstOrNull { it.startsWith("") }
                    ?.substringAfter("")?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
                id?.let { "https://www.facebook.com/profile.php?id=$it" }
            }
            head == "pages" && parts.size >= 3 -> "https://www.facebook.com/" + parts.take(3).joinToString("/")
            // Case is checked lowercased but the handle keeps its original case in the URL.
            head !in fbReserved && handle.matches(first) -> "https://www.facebook.com/$first"
            else -> null
        }
    }

    private fun linkedin(parts: List<String>): String? {
        val kind = parts.firstOrNull()?.lowercase() ?: return null
        // The kind is lowercased in the result, but the slug keeps its raw form and later segments
        // are dropped.
        if (kind !in setOf("company", "", "school", "showcase")) return null
        val slug = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: return null
        return "https://www.linkedin.com/$kind/$slug"
    }

    private fun whatsappMe(parts: List<String>): String? {
        val head = parts.firstOrNull() ?: return null
        // Message links keep the second segment verbatim.
        if (head == "message" && parts.size >= 2) return "https://wa.me/message/${parts[1]}"
        val digits = head.filter(Char::isDigit)
        // Only digits and '+' are allowed, e.g. +15550100123 gives 11 digits and
        // wa.me/15550100123, while 555-0100 fails on the dash.
        return if (head.all { it.isDigit() || it == '+' } && digits.length in 7..15) "https://wa.me/$digits" else null
    }

    private fun phoneParam(query: String): String? {
        val raw = query.split(*charArrayOf()).firstOrNull { it.startsWith("phone=") }
            ?.substringAfter("phone=") ?: return null
        // A malformed escape makes this one link unusable, not the whole list.
        val decoded = try { URLDecoder.decode(raw, "UTF-8") } catch (_: IllegalArgumentException) { return null }
        val digits = decoded.filter(Char::isDigit)
        // 7 to 15 digits; 15 is the E.164 maximum.
        return if (digits.length in 7..15) digits else null
    }

    // ---------- OpenStreetMap tags ----------

    fun fromOsmTags(tags: Map<String, String>, region: String): Socials {
        // Returns the first listed key with a non-blank trimmed value, so the contact: key is
        // preferred.
        fun tag(vararg keys: String): String? = keys.firstNotNullOfOrNull { tags[it]?.trim()?.takeIf { v -> v.isNotEmpty() } }

        val facebook = tag("contact:facebook", "facebook")?.let { v ->
            val url = if ("://" in v || "facebook.com" in v || "" in v) v else "https://www.facebook.com/${v.trimStart(*charArrayOf())}"
            // Re-parsing applies the same checks as for hrefs; a value that parses as another
            // platform gives null here.
            fromHref(url)?.facebook
        }
        val instagram = tag("contact:instagram", "instagram")?.let { v ->
            val url = if ("://" in v || "instagram.com" in v) v else "https://www.instagram.com/${v.trimStart(*charArrayOf())}"
            fromHref(url)?.instagram
        }
        val linkedin = tag("contact:linkedin", "linkedin")?.let { v -> fromHref(v)?.linkedin }
        val whatsapp = tag("contact:whatsapp", "whatsapp")?.let { v ->
            if ("" in v || "whatsapp" in v) fromHref(v)?.whatsapp
            else PhoneNormalizer.normalize(v.substringBefore(';'), region)?.let { "https://wa.me/${it.filter(Char::isDigit)}" }
        }
        return Socials(facebook, instagram, linkedin, whatsapp)
    }

    /**
     * First path segments that name site features rather than pages or people.
     */
    private val fbReserved = setOf(
        "sharer", "sharer.php", "share", "share.php", "dialog", "plugins", "",
        "login", "login.php", "policies", "help", "legal", "privacy", "groups", "events",
        "watch", "marketplace", "hashtag", "permalink.php", "photo", "photo.php",
        "story.php", "video.php", "reel", "reels", "stories", "", "business",
        "recover", "", "", "", "people",
    )
    private val igReserved = setOf(
        "", "reel", "reels", "explore", "accounts", "stories", "", "direct",
        "about", "legal", "developer", "web",
    )
    private val handle = Regex("")
}
