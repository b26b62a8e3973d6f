package com.evtalio.app

import androidx.compose.animation.AnimatedContentScope

import com.evtalio.app.data.OutreachRepository
import com.evtalio.core.model.Lead
import com.evtalio.core.outreach.OutreachDraft
import com.evtalio.core.outreach.TailorResult

// Any failure of the tailor request yields null.
internal suspend fun tailorDraft(
    scope: AnimatedContentScope,
    repository: OutreachRepository,
    lead: Lead,
    draft: OutreachDraft,
): TailorResult? =
    runCatching { repository.tailorDraft(lead, draft) }.getOrNull()
