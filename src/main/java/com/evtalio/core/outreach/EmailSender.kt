package com.evtalio.core.outreach

/**
 * Sends a built [OutreachEmail] and reports back through [SendResult].
 */
interface EmailSender {
    /**
     * Suspends, so callers must invoke it from a coroutine.
     */
    suspend fun send(email: OutreachEmail): SendResult
}
