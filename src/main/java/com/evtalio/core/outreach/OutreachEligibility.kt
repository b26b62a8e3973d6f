package com.evtalio.core.outreach

import com.evtalio.core.compliance.DncMatcher
import com.evtalio.core.model.Lead
import com.evtalio.core.model.LeadStatus
import com.evtalio.core.normalize.EmailNormalizer

/**
 * Whether a lead may be cold-emailed at all. Every rule fails closed: an address that will not
 * parse is not eligible, a DNC match blocks, and a lead whose source id is already active is
 * not sent a second one.
 */
object OutreachEligibility {
    /**
     * The blank check short-circuits first, so the !! runs only on a non-blank email. Any status
     * other than NEW is ineligible.
     */
    fun isEligible(lead: Lead, dnc: DncMatcher, activeKeys: Set<String>): Boolean =
        lead.status == LeadStatus.NEW &&
            !lead.email.isNullOrBlank() &&
            EmailNormalizer.normalize(lead.email!!) != null &&
            !dnc.blocks(lead) &&
            lead.sourceId !in activeKeys
}
