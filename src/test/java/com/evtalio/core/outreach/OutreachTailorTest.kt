/*
 * Checks that OutreachTailor sends only the opening sentence after the greeting to the AI provider
 * and splices the reply back. It also checks that a blank offer, no provider or a reply holding a
 * phone number leaves the draft as composed. The fake provider records each AiTask, so the tests
 * can assert what was asked, or that nothing was.
 */
package com.evtalio.core.outreach

import com.evtalio.core.ai.AiProvider
import com.evtalio.core.model.AiResult
import com.evtalio.core.model.AiTask
import com.evtalio.core.model.Lead
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OutreachTailorTest {

    private val lead = Lead(sourceId = "osm:1", name = "Smile Dental", niche = "dentist", city = "Lahore")
    private val draft = OutreachDraft("Subj", "Hi Smile Dental team,\n\nI saw your clinic online.\n\nBest,\nSara\n\n--\nopt out")

    private class Ai(val reply: String) : AiProvider {
        val tasks = mutableListOf<AiTask>()
        override suspend fun generate(task: AiTask): AiResult { tasks += task; return AiResult(reply) }
        override suspend fun testKey() = true
    }

    @Test
    fun onlyTheOpeningAfterTheGreetingIsRewritten() = runBlocking {
        // The reply comes quoted and split across lines; the expected body shows the quotes
        // removed and the break with its indent joined by one space.
        val ai = Ai("\"I came across your Lahore clinic\n and loved it.\"")
        val r = OutreachTailor.tailor(draft, lead, "web design", ai)
        assertTrue(r.tailored)
        assertEquals("Hi Smile Dental team,\n\nI came across your Lahore clinic and loved it.\n\nBest,\nSara\n\n--\nopt out", r.draft.body)
        assertEquals(AiTask.RewriteOpening("I saw your clinic online.", "web design", "Smile Dental", "dentist", "Lahore"), ai.tasks.single())
    }

    @Test
    fun noOfferNoProviderOrUnsafeReplyKeepTheExactTemplate() = runBlocking {
        val ai = Ai("Call us at +92 300 1234567 today.")
        // A blank offer skips the provider entirely, as the empty task list next confirms.
        assertEquals(draft, OutreachTailor.tailor(draft, lead, " ", ai).draft)
        assertTrue(ai.tasks.isEmpty())
        assertFalse(OutreachTailor.tailor(draft, lead, "web design", null).tailored)
        val rejected = OutreachTailor.tailor(draft, lead, "web design", ai)
        assertFalse(rejected.tailored)
        assertEquals(draft, rejected.draft)
    }
}
