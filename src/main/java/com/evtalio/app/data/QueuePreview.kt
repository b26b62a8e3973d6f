package com.evtalio.app.data

import com.evtalio.core.outreach.DayPlan
import com.evtalio.core.outreach.OutreachConfig

/**
 * A staged send plan, not yet committed. Carries the count, the per-day plans and the config
 * the preview applied.
 */
data class QueuePreview(
    val count: Int,
    val days: List<DayPlan>,
    val config: OutreachConfig,
)
