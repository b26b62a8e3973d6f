package com.evtalio.app.data

import com.evtalio.core.compliance.DncMatcher
import com.evtalio.core.model.Lead
import com.evtalio.core.outreach.OutreachEligibility

/**
 * Immutable eligibility gate (see [OutreachEligibility]): the DNC matcher and
 * the set of keys of leads with an active outreach.
 */
data class EligibilityContext(
    val dnc: DncMatcher,
    val activeKeys: Set<String>,
) {
    /**
     * Keeps the input order and judges each lead on its own via OutreachEligibility.isEligible.
     */
    fun eligible(leads: List<Lead>): List<Lead> =
        leads.filter { OutreachEligibility.isEligible(it, dnc, activeKeys) }
}
