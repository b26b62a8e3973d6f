package com.evtalio.app

import androidx.compose.animation.AnimatedContentScope

import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.data.PitchPreview
import com.evtalio.core.model.Lead

// Any failure of the preview request yields null.
internal suspend fun previewDraft(
    scope: AnimatedContentScope,
    repository: OutreachRepository,
    lead: Lead,
): PitchPreview? =
    runCatching { repository.previewDraft(lead) }.getOrNull()
