package com.evtalio.core.normalize

import com.evtalio.core.crawler.WebsiteCrawler
import com.evtalio.core.model.Lead
import com.evtalio.core.model.WebsiteStatus
import java.net.URI

/**
 * Classifies website fields. A Facebook/Instagram/Linktree page listed instead of
 * an own site counts as [WebsiteStatus.SOCIAL_ONLY], never as a real website.
 */
object WebsiteClassifier {

    /** Hosts that count as social-only (matched against the URL host, sub-domains included). */
    val SOCIAL_HOSTS = setOf(
        "facebook.com", "fb.com", "fb.me", "fb.watch",
        "instagram.com", "instagr.am",
        "wa.me", "whatsapp.com",
        "t.me", "telegram.me", "telegram.org",
        "linktr.ee", "linktree.com", "beacons.ai", "bio.link", "lnk.bio",
        "linkin.bio", "taplink.cc", "campsite.bio",
        "business.site",            // Google-hosted free profile sites
        "g.page", "maps.app.goo.gl", // Google Business redirects
        "tiktok.com", "twitter.com", "x.com", "linkedin.com",
        "youtube.com", "youtu.be", "snapchat.com", "pinterest.com",
        "threads.net", "wechat.com", "tumblr.com",
    )

    /** Extract a lowercased, www-stripped host from a URL string, or null. */
    fun hostOf(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return null
        val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "https://$trimmed"
        }
        return try {
            URI(withScheme).host?.lowercase()?.removePrefix("www.")
        } catch (_: Exception) {
            null
        }
    }

    /** True when [url] points at a social-media / directory-profile page rather than a real site. */
    fun isSocial(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val host = hostOf(url) ?: return false
        // The dot prefix matches sub-domains such as "m.facebook.com" but not "notfacebook.com".
        if (SOCIAL_HOSTS.any { host == it || host.endsWith(".$it") }) return true
        // Google Maps / business / search pages hosted under google.com.
        if (host == "google.com" || host.endsWith(".google.com")) {
            // This checks the whole lowercased URL, not just the path, so these markers also match
            // inside the query.
            val path = url.lowercase()
            if ("/maps" in path || "/business" in path || "/search" in path) return true
        }
        return false
    }

    /** Classify a raw website field into a normalised URL + status. */
    fun classify(raw: String?): Pair<String?, WebsiteStatus> {
        // A null raw value, or one that normalizeWebsite turns into null, is NOT_LISTED.
        val normalized = raw?.let { WebsiteCrawler.normalizeWebsite(it) }
            ?: return null to WebsiteStatus.NOT_LISTED
        val status = if (isSocial(normalized)) WebsiteStatus.SOCIAL_ONLY else WebsiteStatus.LISTED
        return normalized to status
    }
}

/** True when the lead has a genuine business website. */
fun Lead.hasRealWebsite(): Boolean =
    !website.isNullOrBlank() &&
        websiteStatus != WebsiteStatus.NOT_LISTED &&
        websiteStatus != WebsiteStatus.SOCIAL_ONLY &&
        !WebsiteClassifier.isSocial(website)

/** No website, or only a social profile. */
fun Lead.hasNoRealWebsite(): Boolean = !hasRealWebsite()

/** Known to have a website, but only a social-media profile is listed. */
fun Lead.isSocialOnly(): Boolean =
    !website.isNullOrBlank() && (websiteStatus == WebsiteStatus.SOCIAL_ONLY || WebsiteClassifier.isSocial(website))
