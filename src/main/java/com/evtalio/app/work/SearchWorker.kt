package com.evtalio.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.SearchSessionState
import com.evtalio.app.settings.SecureStore
import com.evtalio.core.geo.SearchLocation
import com.evtalio.core.search.LeadLimit
import com.evtalio.core.search.StepStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Runs the lead-discovery search as a WorkManager job. It promotes itself to a
 * foreground worker so the search keeps running with its progress notification.
 */
class SearchWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val niche = inputData.getString(KEY_NICHE) ?: return Result.failure()
        val city = inputData.getString(KEY_CITY) ?: return Result.failure()
        val state = inputData.getString(KEY_STATE) ?: ""
        val country = inputData.getString(KEY_COUNTRY) ?: ""
        val countryCode = inputData.getString(KEY_COUNTRY_CODE) ?: ""
        // enqueue writes "" for a missing id, so an empty or unparsable value becomes null.
        val areaId = inputData.getString(KEY_AREA_ID)?.toLongOrNull()
        // enqueue stores an empty string when there is no box. That parses to no numbers, so it
        // becomes null, as does anything other than exactly four numbers.
        val bbox = inputData.getString(KEY_BBOX)?.split(",")
            ?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 4 }
        val lat = inputData.getString(KEY_LAT)?.toDoubleOrNull()
        val lon = inputData.getString(KEY_LON)?.toDoubleOrNull()
        val location = SearchLocation(city, state, country, countryCode, areaId, bbox, lat, lon)
        val filter = inputData.getString(KEY_FILTER) ?: "all"
        val limit = inputData.getInt(KEY_LIMIT, LeadLimit.DEFAULT)
        val sources = (inputData.getString(KEY_SOURCES) ?: "osm")
            .split(",").filter { it.isNotBlank() }.toSet()

        val repo = LeadRepository(applicationContext)
        val store = SecureStore(applicationContext)
        val serverMode = store.mode.first() == "server"
        // A missing key reads as 0, which falls back to the current time. Runs started by enqueue
        // always carry a positive value that matches their tag.
        val startedAt = inputData.getLong(KEY_STARTED, 0L).takeIf { it > 0 } ?: System.currentTimeMillis()
        // Resume the stored session only if it belongs to this run and is still
        // running; otherwise start from zero.
        var session = store.readSearchSession()
            ?.takeIf { it.startedAt == startedAt && it.running }
            ?: SearchSessionState(startedAt = startedAt)
        // Pushes are throttled so a fast source never floods WorkManager/IPC.
        var lastPush = 0L
        var lastKey = -1L
        // Stays null when the search fails or is cancelled.
        var finished: Int? = null // 100 once the search has completed
        var inForeground = false

        /** Advances and persists the session, reports progress, and refreshes the
         *  foreground notification if the worker is already in the foreground. */
        suspend fun publish(msg: String, instant: SearchSessionState) {
            session = session.advance(instant)
            store.writeSearchSession(session)
            setProgress(progressData(msg, session))
            // One failed promotion clears inForeground, so later updates stop trying to refresh
            // the notification.
            if (inForeground) inForeground = tryForeground(session, session.stepLabel.ifBlank { msg })
        }

        /** Builds an instantaneous state from a progress event and [publish]es it,
         *  skipping repeats of the same tally that arrive within the push interval. */
        suspend fun push(message: String, found: Int, fraction: Float?, status: StepStatus?) {
            val now = System.currentTimeMillis()
            // Packs both counts into one number so a repeat can be spotted; e.g. found=3,
            // scanned=7 gives 3*1_000_003+7 = 3000016. Two different tallies share a key only once
            // scanned reaches 1_000_003.
            val key = found.toLong() * 1_000_003 + (status?.scanned ?: 0)
            // A changed tally always goes through; the same tally is dropped unless at least
            // PUSH_INTERVAL_MS has passed since the last push.
            if (key == lastKey && now - lastPush < PUSH_INTERVAL_MS) return
            lastPush = now
            lastKey = key
            publish(
                message,
                SearchSessionState(
                    startedAt = startedAt,
                    percent = fraction?.let { (it * 100).toInt().coerceIn(0, 100) } ?: -1,
                    step = status?.step ?: 1,
                    stepLabel = status?.label ?: "",
                    matched = found,
                    scanned = status?.scanned ?: 0,
                    map = status?.map ?: 0,
                    web = (status?.web ?: 0) + (status?.places ?: 0),
                    crawled = status?.crawled ?: 0,
                ),
            )
        }

        // Promote before any search work starts and clear a stale done notice.
        inForeground = tryForeground(session, "Starting")
        // Runs after promotion so a done notice from an earlier search is not left beside the new
        // progress.
        SearchNotifications.clearDone(applicationContext)
        return try {
            setProgress(progressData("starting", session))
            val outcome = if (!serverMode) {
                repo.runStandaloneSearch(niche, location, filter, sources, {}, limit) { live ->
                    push(live.message, live.found, live.fraction, live.status)
                }
            } else {
                repo.runServerSearch(niche, location, filter, sources) { msg ->
                    // Server progress carries only a message; keep the current
                    // counts and show the message as the step label.
                    publish(msg, SearchSessionState(startedAt = startedAt, stepLabel = msg))
                }
            }
            finished = 100
            // In standalone mode the title never shows fewer leads than the live progress already
            // did. Server progress carries no counts, so only the final total is used.
            val clean = if (serverMode) outcome.newTotal else maxOf(session.matched, outcome.newTotal)
            SearchNotifications.done(applicationContext, SearchNotificationText.doneTitle(clean), outcome.summaryLine())
            // Warnings are capped because WorkManager Data has a size limit.
            Result.success(workDataOf(
                KEY_FOUND to outcome.total,
                KEY_PROGRESS to "done",
                KEY_STARTED to startedAt,
                KEY_SUMMARY to outcome.summaryLine(),
                KEY_WARN to outcome.warnings.joinToString("\n").take(3000),
            ))
        } catch (e: CancellationException) {
            // Rethrown so the generic handler below never reports a cancelled search as failed or
            // posts a failure notice.
            throw e
        } catch (e: Exception) {
            // Shortened to fit a notification line.
            SearchNotifications.done(applicationContext, "Search failed", errorDetail(e).take(120))
            failureFor(e)
        } finally {
            // Persist the final session state on every exit, even when cancelled.
            withContext(NonCancellable) {
                // runCatching keeps a failed write from replacing the result or exception already
                // leaving the try. finished is still null here when the search failed or was
                // cancelled.
                runCatching { store.writeSearchSession(session.finished(finished)) }
            }
        }
    }

    /**
     * Carries no session counts, so the notification starts at zero with no fraction.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        SearchNotifications.foregroundInfo(applicationContext, id, 0, 0, null, "Starting")

    /** Promotes to a foreground service showing [session]; false if that fails.
     *  CancellationException propagates so cancellation stays cooperative. */
    private suspend fun tryForeground(session: SearchSessionState, text: String): Boolean = try {
        val foregroundInfo: ForegroundInfo = SearchNotifications.foregroundInfo(
            applicationContext, id, session.matched, session.scanned, session.fraction, text,
        )
        setForeground(foregroundInfo)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }

    companion object {
        private const val PUSH_INTERVAL_MS = 400L
        const val UNIQUE = "active_lead_discovery_job"
        /** Tag prefix carrying the search's start epoch. */
        const val TAG_STARTED_PREFIX = "started:"

        /** If a search is already running, keep it instead of replacing it. */
        val POLICY = ExistingWorkPolicy.KEEP

        const val KEY_NICHE = "niche"
        const val KEY_CITY = "city"
        const val KEY_STATE = "state"
        const val KEY_COUNTRY = "country"
        const val KEY_COUNTRY_CODE = "country_code"
        const val KEY_AREA_ID = "area_id"
        const val KEY_BBOX = "bbox" // comma-joined bounding box, four numbers
        const val KEY_LAT = "lat"
        const val KEY_LON = "lon"
        const val KEY_FILTER = "filter"
        const val KEY_LIMIT = "lead_limit"
        const val KEY_SOURCES = "sources" // comma-joined source ids
        const val KEY_PROGRESS = "progress"
        const val KEY_FOUND = "found"
        const val KEY_ERROR = "error" // failure reason (see failureFor)
        /** The exception class + message behind a failure. */
        const val KEY_ERROR_DETAIL = "error_detail"
        const val KEY_LIVE_FOUND = "live_found" // running leads reported during a search
        const val KEY_STEP = "step"
        const val KEY_STEP_LABEL = "step_label"
        const val KEY_MAP = "count_map"
        const val KEY_WEB = "count_web"
        const val KEY_CRAWLED = "count_crawled"
        const val KEY_PERCENT = "percent" // 0-100, or -1 when unknown
        const val KEY_SCANNED = "scanned" // 0 until known
        const val KEY_STARTED = "started_at" // search start epoch
        const val KEY_SUMMARY = "summary"
        const val KEY_WARN = "warnings"

        internal fun errorDetail(e: Throwable): String =
            "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}".take(400)

        /** Turns a failure into a worker Result carrying a reason token for known
         *  network problems, or the exception message otherwise. */
        internal fun failureFor(e: Throwable): ListenableWorker.Result {
            val msg = e.message ?: ""
            val detail = errorDetail(e)
            // Checks run top to bottom, so a message matching several patterns gets the first
            // code. The fallback is the raw message, so KEY_ERROR is not always one of the fixed
            // tokens.
            val code = when {
                msg.contains("Unable to resolve host", true) ||
                    msg.contains("Failed to connect", true) -> "no_internet"
                msg.contains("406") -> "bad_agent"
                msg.contains("429") ||
                    msg.contains("502") ||
                    msg.contains("503") ||
                    msg.contains("504") ||
                    msg.contains("unavailable", true) -> "rate_limit"
                else -> e.message ?: "error"
            }
            return ListenableWorker.Result.failure(workDataOf(KEY_ERROR to code, KEY_ERROR_DETAIL to detail))
        }

        /** The start epoch carried on the worker's tags, or null if none. */
        fun startedFromTags(tags: Set<String>): Long? =
            tags.firstNotNullOfOrNull { tag ->
                tag.removePrefix(TAG_STARTED_PREFIX).takeIf { it != tag }?.toLongOrNull()
            }

        /** A progress update as a flat key/value map. */
        internal fun progressData(message: String, s: SearchSessionState): Data = workDataOf(
            KEY_PROGRESS to message,
            KEY_STEP to s.step,
            KEY_STEP_LABEL to s.stepLabel,
            KEY_MAP to s.map,
            KEY_WEB to s.web,
            KEY_CRAWLED to s.crawled,
            KEY_LIVE_FOUND to s.matched,
            KEY_SCANNED to s.scanned,
            KEY_PERCENT to s.percent,
            KEY_STARTED to s.startedAt,
        )

        fun enqueue(
            context: Context,
            niche: String,
            location: SearchLocation,
            filter: String,
            sources: Set<String> = setOf("osm"),
            startedAt: Long = System.currentTimeMillis(),
            limit: Int = LeadLimit.DEFAULT,
        ) {
            val request = OneTimeWorkRequestBuilder<SearchWorker>()
                .addTag(TAG_STARTED_PREFIX + startedAt)
                .setInputData(workDataOf(
                    KEY_NICHE to niche,
                    KEY_CITY to location.city,
                    KEY_STATE to location.state,
                    KEY_COUNTRY to location.country,
                    KEY_COUNTRY_CODE to location.countryCode,
                    KEY_AREA_ID to (location.areaId?.toString() ?: ""),
                    KEY_BBOX to (location.bbox?.joinToString(",") ?: ""),
                    KEY_LAT to (location.lat?.toString() ?: ""),
                    KEY_LON to (location.lon?.toString() ?: ""),
                    KEY_FILTER to filter,
                    KEY_LIMIT to limit,
                    KEY_SOURCES to sources.joinToString(","),
                    KEY_STARTED to startedAt,
                ))
                .build()
            // With KEEP, a call made while a search is queued or running is dropped, including its
            // start tag.
            WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE, POLICY, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE)
        }
    }
}
