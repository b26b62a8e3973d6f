package com.evtalio.app

import androidx.compose.animation.AnimatedContentScope

import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.data.QueuePreview
import kotlin.coroutines.cancellation.CancellationException

/** Loads the queue preview for the given count; null when loading fails. */
class QueuePreviewCoroutine(
    private val scope: AnimatedContentScope,
    private val outreachRepo: OutreachRepository
) {
    /**
     * runCatching turns any exception from preview into null, except a cancellation: a cancelled
     * load must not overwrite the newer plan with null. The second argument is always 1L.
     */
    suspend operator fun invoke(count: Int): QueuePreview? =
        runCatching { outreachRepo.preview(count, 1L) }.onFailure { if (it is CancellationException) throw it }.getOrNull()
}
