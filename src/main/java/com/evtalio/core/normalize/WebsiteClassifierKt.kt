@file:JvmName("WebsiteClassifierKt")

package com.evtalio.core.normalize

import com.evtalio.core.model.Lead
import com.evtalio.core.model.WebsiteStatus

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
