package com.evtalio.app.data

import com.evtalio.core.compliance.DncMatcher

/**
 * Builds the [EligibilityContext] from the DNC suppression list + the outreach rows; every
 * non-failed row counts as contacted.
 */
fun buildEligibilityContext(
    dnc: List<DncEntity>,
    outreachRows: List<OutreachEntity>,
): EligibilityContext =
    EligibilityContext(
        dnc = DncMatcher(dnc.map { it.value }),
        activeKeys =
            outreachRows.filter { it.status != OutreachEntity.STATUS_FAILED }.map { it.leadSourceId }.toSet(),
    )
