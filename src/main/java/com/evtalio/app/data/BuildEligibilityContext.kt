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
        dncMatcher = DncMatcher(dnc.map { it.value }),
        contactedKeys =
            outreachRows.filter { it.status != OutreachEntity.STATUS_FAILED }.map { it.leadSourceId }.toSet(),
    )
