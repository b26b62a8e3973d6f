package com.evtalio.app.data

import android.content.Context
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.settings.SecureStore.SecretKind
import com.evtalio.app.work.OutreachScheduler
import com.evtalio.core.ai.AiProvider
import com.evtalio.core.ai.AiProviderConfig
import com.evtalio.core.ai.AiProviderFactory
import com.evtalio.core.compliance.DncMatcher
import com.evtalio.core.model.Lead
import com.evtalio.core.model.LeadStatus
import com.evtalio.core.outreach.DayLoad
import com.evtalio.core.outreach.EmailSender
import com.evtalio.core.outreach.OutreachConfig
import com.evtalio.core.outreach.OutreachDraft
import com.evtalio.core.outreach.OutreachEmail
import com.evtalio.core.outreach.OutreachEngine
import com.evtalio.core.outreach.OutreachItem
import com.evtalio.core.outreach.OutreachPlanner
import com.evtalio.core.outreach.OutreachTailor
import com.evtalio.core.outreach.OutreachTemplates
import com.evtalio.core.outreach.ResendSender
import com.evtalio.core.outreach.SendResult
import com.evtalio.core.outreach.SmtpConfig
import com.evtalio.core.outreach.SmtpSender
import com.evtalio.core.outreach.TailorResult
import com.evtalio.core.outreach.TickOutcome
import java.time.LocalDate
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The outreach domain's repository. It glues settings, the do-not-contact list, the eligibility gate and
 * the planner from `:core:outreach` to the Room queue and the send worker, and keeps a prospect from being
 * queued while a row for it is still active.
 */
class OutreachRepository(
    context: Context,
    private val store: SecureStore = SecureStore(context),
    private val db: AppDatabase = AppDatabase.get(context),
) {
    /**
     * The application context is kept rather than the caller's, so a repository that outlives a
     * screen does not hold on to it; the scheduler call in queueLocked uses it.
     */
    private val appContext = context.applicationContext

    private val dao get() = db.outreach()

    /** The whole queue, for the dashboard. */
    fun observeQueue(): Flow<List<OutreachEntity>> = dao.observeAll()

    /**
     * Emits a fresh context whenever either the do-not-contact list or the queue changes, so the
     * UI's gate tracks both.
     */
    fun observeEligibility(): Flow<EligibilityContext> =
        combine(db.dnc().observeAll(), dao.observeAll()) { dnc, queue -> buildEligibilityContext(dnc, queue) }

    /**
     * A one-shot snapshot of the stored settings; later edits are not seen by a caller that
     * already holds it.
     */
    suspend fun settings(): OutreachSettings = store.outreach.first()

    /** [leads] with the do-not-contact gate and the already-queued gate applied. */
    suspend fun eligible(leads: List<Lead>): List<Lead> =
        EligibilityContext(DncMatcher(db.dnc().allValues()), dao.activeKeys().toSet()).eligible(leads)

    /** The bookings a create must plan around: sends already made today plus everything still queued. */
    private suspend fun booked(cfg: OutreachConfig, now: Long): Map<LocalDate, DayLoad> {
        // Only sends since the start of today count; earlier days are already past and cannot
        // affect the plan.
        val sent = dao.sentSince(cfg.startOfDay(cfg.dateOf(now)))
        val scheduled = dao.scheduled().map { it.scheduledAt }
        return OutreachPlanner.loads(sent, scheduled, cfg)
    }

    /**
     * A preview of queuing [count] prospects — the cadence breakdown — without writing anything. With the
     * same [seed], the plan matches what [queue] then produces. The plan is projected on top of what is
     * already booked.
     */
    suspend fun preview(count: Int, seed: Long): QueuePreview {
        val cfg = settings().config()
        val now = System.currentTimeMillis()
        // The same seed gives the same plan only while the bookings stay unchanged; preview runs
        // without the lock, so a queue or send in between can shift the real slots.
        val slots = OutreachPlanner.plan(count, now, booked(cfg, now), cfg, Random(seed))
        return QueuePreview(count, OutreachPlanner.breakdown(slots, cfg), cfg)
    }

    /**
     * The tailoring provider for the active AI type, or null when no key is stored for it or the provider
     * cannot be built.
     */
    private suspend fun aiProvider(): AiProvider? {
        val type = store.aiType.first()
        val key = store.readAiKey(type) ?: return null
        // A stored but blank key counts as no key.
        if (key.isBlank()) return null
        return try {
            AiProviderFactory.create(
                AiProviderConfig(
                    type = type,
                    baseUrl = store.aiBaseUrl.first(),
                    model = store.aiModel.first(),
                    apiKey = key,
                ),
            )
        } catch (e: Exception) {
            // Any failure to build the provider is treated like a missing key, so the tailor call
            // gets a null writer instead of an exception.
            null
        }
    }

    /** Whether a usable key exists for the active AI provider. */
    suspend fun aiReady(): Boolean {
        val type = store.aiType.first()
        val key = store.readAiKey(type)
        return !key.isNullOrBlank()
    }

    /** The personalised draft for one prospect, every placeholder resolved from [s]. */
    fun compose(lead: Lead, s: OutreachSettings): OutreachDraft =
        OutreachTemplates.compose(lead, s.fromName, s.subjectTemplate, s.bodyTemplate)

    /**
     * The draft for one prospect as the Outreach tab shows it: the stored copy when there is one, else a
     * fresh composition from the current settings.
     */
    suspend fun previewDraft(lead: Lead): PitchPreview {
        val s = settings()
        // A stored row that has not failed reads back exactly what it holds.
        val row = dao.byLead(lead.sourceId)
        // A failed row or one with no stored body falls through to a fresh composition from the
        // current settings.
        if (row != null && row.status != OutreachEntity.STATUS_FAILED && row.body.isNotBlank()) {
            return PitchPreview(OutreachDraft(row.subject, row.body), row.status, true, row.aiTailor)
        }
        val tailored = s.aiTailored && s.offer.isNotBlank()
        // The draft is marked as not stored, and the tailoring flag is dropped once the row is
        // sent.
        return PitchPreview(compose(lead, s), row?.status, false, tailored && row?.status != OutreachEntity.STATUS_SENT)
    }

    /** Run [draft] through [OutreachTailor] with the configured offer and [aiProvider] as the writer. */
    suspend fun tailorDraft(lead: Lead, draft: OutreachDraft): TailorResult {
        val offer = settings().offer
        return OutreachTailor.tailor(draft, lead, offer, aiProvider())
    }

    /**
     * Save the Outreach tab's draft for ONE prospect.
     *
     * - a `sent` row → nothing to save.
     * - a `scheduled` row → rewrite its stored copy in place.
     * - no row, or any other state → queue the prospect with this draft through [queueLocked], which
     *   re-checks eligibility.
     */
    suspend fun saveDraft(
        lead: Lead,
        draft: OutreachDraft,
        seed: Long = Random.nextLong(),
    ): SaveDraftResult = lock.withLock {
        // Read under the lock, so the row cannot change state between this check and the write
        // below.
        val current = dao.byLead(lead.sourceId)
        // The editor's placeholder chips are filled in for this prospect; unknown ones stay as written.
        val values = OutreachTemplates.values(lead, settings().fromName)
        // The subject is single-line: line breaks and the whitespace around them collapse to one space.
        val next = OutreachDraft(
            subject = Regex("""\s*[\r\n]+\s*""").replace(OutreachTemplates.render(draft.subject, values), " ").trim(),
            body = OutreachTemplates.render(draft.body, values).trimEnd(),
        )
        when {
            current?.status == OutreachEntity.STATUS_SENT -> SaveDraftResult.ALREADY_SENT
            // Zero rows updated is reported as ALREADY_SENT.
            current?.status == OutreachEntity.STATUS_SCHEDULED ->
                if (dao.setCopy(current.id, next.subject, next.body) > 0) SaveDraftResult.UPDATED
                else SaveDraftResult.ALREADY_SENT
            else ->
                if (queueLocked(listOf(lead), seed, mapOf(lead.sourceId to next)) > 0) SaveDraftResult.QUEUED
                else SaveDraftResult.NOT_ELIGIBLE
        }
    }

    /**
     * Queue [leads] for cadenced sending and make sure the send loop is running. Eligibility is re-checked
     * in [queueLocked].
     *
     * [drafts], keyed by [Lead.sourceId], supplies the copy for a prospect; any prospect it does not cover
     * gets the composed default.
     */
    suspend fun queue(
        leads: List<Lead>,
        seed: Long = Random.nextLong(),
        drafts: Map<String, OutreachDraft> = emptyMap(),
    ): Int = lock.withLock { queueLocked(leads, seed, drafts) }

    /**
     * Callers must already hold lock; the eligibility read and the insert below rely on it.
     */
    private suspend fun queueLocked(
        leads: List<Lead>,
        seed: Long,
        drafts: Map<String, OutreachDraft>,
    ): Int {
        // Re-checks do-not-contact and active rows, so a prospect with a live row is dropped here
        // even if the caller passed it.
        val eligible = eligible(leads)
        if (eligible.isEmpty()) return 0
        val s = settings()
        val cfg = s.config()
        val now = System.currentTimeMillis()
        // One slot per eligible prospect, paired by position in the zip below.
        val slots = OutreachPlanner.plan(eligible.size, now, booked(cfg, now), cfg, Random(seed))
        // With tailoring on, composed copy is tailored at send time.
        val tailorAtSend = s.aiTailored && s.offer.isNotBlank()
        dao.insertAll(
            eligible.zip(slots).map { (lead, sendAt) ->
                val previewed = drafts[lead.sourceId]
                // A supplied draft wins over the composed default.
                val copy = previewed ?: compose(lead, s)
                OutreachEntity(
                    leadSourceId = lead.sourceId,
                    leadName = lead.name,
                    toEmail = lead.email!!.trim(),
                    scheduledAt = sendAt,
                    subject = copy.subject,
                    body = copy.body,
                    // A supplied draft goes out as-is: nothing rewrites it at send time.
                    aiTailor = previewed == null && tailorAtSend,
                )
            },
        )
        // Make sure the send loop is running for the new rows.
        OutreachScheduler.ensure(appContext)
        // Counts the prospects passed to the insert, not the rows the database reports.
        return eligible.size
    }

    /** Cancel everything still queued. Sent history is untouched. */
    suspend fun cancelScheduled(): Int = lock.withLock { dao.cancelScheduled() }

    /** The next queued send time, or null. */
    suspend fun nextDueAt(): Long? = dao.scheduled().firstOrNull()?.scheduledAt

    /** The sender for an explicit channel + credential set — shared by [sender] (the live settings) and
     *  [sendTest] (the unsaved draft). Null when the required credential is missing. */
    private fun senderFor(
        cfg: OutreachSettings,
        smtpPassword: String?,
        resendKey: String?,
    ): EmailSender? =
        if (cfg.usesResend) {
            // A blank Resend key means no sender.
            val key = resendKey?.takeIf { it.isNotBlank() } ?: return null
            ResendSender(apiKey = key, from = cfg.resendFromEmail.trim(), fromName = cfg.fromName)
        } else {
            // Only an empty password is rejected; a whitespace-only password is passed through
            // unchanged.
            val password = smtpPassword?.takeIf { it.isNotEmpty() } ?: return null
            SmtpSender(
                SmtpConfig(
                    host = cfg.smtpHost.trim(),
                    port = cfg.smtpPort,
                    user = cfg.smtpUser.trim(),
                    password = password,
                    fromName = cfg.smtpFromName,
                    fromEmail = cfg.smtpFromEmail.trim(),
                ),
            )
        }

    /** The sender for the CONFIGURED channel, or null. SMTP uses the account password, Resend its key. */
    private suspend fun sender(cfg: OutreachSettings): EmailSender? =
        if (cfg.usesResend) {
            // Only the secret for the active channel is read.
            senderFor(cfg, smtpPassword = null, resendKey = store.readSecret(SecretKind.RESEND_KEY))
        } else {
            senderFor(cfg, smtpPassword = store.readSecret(SecretKind.SMTP_PASSWORD), resendKey = null)
        }

    /**
     * The final copy for one send:
     *
     * - a row with a stored body sends that copy (a blank subject is composed), tailored on top iff the
     *   row is flagged;
     * - a row with no body is composed at send time and tailored iff tailoring is on in the settings.
     *
     * Tailoring also needs a non-blank offer.
     */
    private suspend fun finalCopy(item: OutreachItem, lead: Lead, cfg: OutreachSettings): OutreachDraft {
        val base = if (item.body.isNotBlank()) {
            // A blank stored subject is composed from the current settings, not from the settings
            // at queue time.
            val subject = item.subject.ifBlank { compose(lead, cfg).subject }
            OutreachDraft(subject, item.body)
        } else {
            compose(lead, cfg)
        }
        // A stored body follows the row's own flag; a missing body follows the current settings.
        val tailor = if (item.body.isNotBlank()) item.aiTailor else cfg.aiTailored
        // With a blank offer nothing is tailored, whatever the flags say.
        return if (tailor && cfg.offer.isNotBlank()) {
            OutreachTailor.tailor(base, lead, cfg.offer, aiProvider()).draft
        } else {
            base
        }
    }

    /**
     * One tick of the send loop: builds an [OutreachEngine] over the Room queue with the live settings and
     * sender, and runs it under the shared lock. Without a configured sender nothing is sent.
     *
     * Each send re-checks that the prospect still exists, is still new and is not on the do-not-contact
     * list; a successful send marks the prospect contacted.
     */
    suspend fun runTick(): TickOutcome {
        val cfg = settings()
        // Without a sender the queue is left as it is and the lock is never taken.
        val sender = sender(cfg) ?: return TickOutcome(0, 0, null)
        // Settings are read once per tick; every send in this tick uses that snapshot.
        val engine = OutreachEngine(
            RoomOutreachStore(dao),
            { cfg.config() },
            { item ->
                val entity = db.leads().bySourceId(item.leadKey)
                val lead = entity?.toLead()
                    ?: return@OutreachEngine SendResult.permanent("The prospect was deleted")
                // Re-checked here, not only at queue time: a reply or opt-out can land while a send waits.
                if (lead.status != LeadStatus.NEW) {
                    return@OutreachEngine SendResult.permanent("The prospect was already contacted")
                }
                // The do-not-contact list is reloaded for each send, so an entry added mid-tick
                // still blocks.
                if (DncMatcher(db.dnc().allValues()).blocks(lead)) {
                    return@OutreachEngine SendResult.permanent("The prospect is on the do-not-contact list")
                }
                val copy = finalCopy(item, lead, cfg)
                sender.send(OutreachEmail(to = item.to, subject = copy.subject, body = copy.body))
                    .also { result ->
                        if (result.ok) {
                            // Only a successful send marks the prospect contacted, which makes any
                            // other row for it fail the status check above.
                            db.leads().update(entity.copy(status = LeadStatus.CONTACTED.wire()))
                        }
                    }
            },
        )
        // The tick runs under the same lock as queue, saveDraft and cancelScheduled, so sends
        // cannot interleave with those changes.
        return lock.withLock { engine.tick() }
    }

    /**
     * Send the Connect panel's "Send test email" with whatever the user has typed, saved or not — the
     * draft and the typed secret override the store. Never touches the queue.
     */
    suspend fun sendTest(draft: OutreachSettings, smtpPassword: String?, resendKey: String?): SendResult {
        // Empty in a field falls back to the stored secret.
        val sender = senderFor(
            draft,
            smtpPassword = smtpPassword?.takeIf { it.isNotEmpty() } ?: store.readSecret(SecretKind.SMTP_PASSWORD),
            resendKey = resendKey?.takeIf { it.isNotEmpty() } ?: store.readSecret(SecretKind.RESEND_KEY),
        ) ?: return SendResult.permanent("Add the ${if (draft.usesResend) "Resend API key" else "SMTP password"} first")
        // The test goes to the From address itself, so that address must look valid before
        // sending.
        if (!OutreachSettings.looksLikeEmail(draft.fromEmail)) {
            return SendResult.permanent("Enter a valid From email first")
        }
        return sender.send(
            OutreachEmail(
                to = draft.fromEmail.trim(),
                subject = "EvtaLio test email",
                body = "This is a test message from EvtaLio. Automated outreach is ready to send from this address.",
            ),
        )
    }

    /**
     * A single Mutex for the whole process: every instance shares it, so separately built
     * repositories still serialise against each other.
     */
    private companion object {
        /** Every mutation above ([queue], [saveDraft], [cancelScheduled], [runTick]) takes this ONE lock, so
         *  [queueLocked]'s read of the active keys and its insert cannot interleave with another queue.
         *  Companion-scoped so it holds across repository instances. */
        val lock = Mutex()
    }
}
