package com.evtalio.core.ai

import com.evtalio.core.model.AiResult
import com.evtalio.core.model.AiTask

/** Provider contract. */
interface AiProvider {
    /** Run one task. */
    suspend fun generate(task: AiTask): AiResult

    /** Check whether the configured key works. */
    suspend fun testKey(): Boolean
}
