/*
 * Keeps local monitors as one encoded list: reads decode the whole stored text, and each write
 * decodes the list, changes it, re-encodes all of it and then updates the scheduler for the
 * affected monitor. Writes run under a single mutex, so concurrent read-modify-write cycles do not
 * overwrite each other. Observers receive a freshly decoded list on every stored change.
 */
package com.evtalio.app.data

import android.content.Context
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.work.MonitorScheduler
import com.evtalio.core.geo.SearchLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Local monitors persisted as one encoded blob in [SecureStore]. Every mutation
 * rewrites the blob under a shared lock and applies the matching schedule.
 */
class MonitorRepository(
    private val context: Context,
    private val store: SecureStore = SecureStore(context),
) {

    fun observe(): Flow<List<LocalMonitor>> =
        store.localMonitorsJson.map(MonitorCodec::decode)

    /** The enabled monitors, re-emitted on every change. */
    val active: Flow<List<LocalMonitor>> get() = observe().map { it.filter { m -> m.enabled } }

    suspend fun all(): List<LocalMonitor> = MonitorCodec.decode(store.readLocalMonitors())

    /**
     * Scans the decoded list in order and returns null when no monitor has the id.
     */
    suspend fun get(id: Long): LocalMonitor? = all().firstOrNull { it.id == id }

    suspend fun create(
        niche: String,
        location: SearchLocation,
        timeOfDay: String,
        sources: Set<String>,
        autoQueueEmails: Boolean = false,
    ): LocalMonitor = lock.withLock {
        // Read inside the lock so that nextId sees every id written before this call.
        val current = all()
        // An empty source set falls back to osm, and the chosen sources are stored joined by
        // commas.
        val monitor = LocalMonitor(
            id = MonitorCodec.nextId(current),
            niche = niche.trim(),
            city = location.city,
            state = location.state,
            country = location.country,
            countryCode = location.countryCode,
            areaId = location.areaId,
            bbox = location.bbox,
            timeOfDay = timeOfDay.trim(),
            sources = sources.ifEmpty { setOf("osm") }.joinToString(","),
            autoQueueEmails = autoQueueEmails,
            createdAt = System.currentTimeMillis()
        )
        store.writeLocalMonitors(MonitorCodec.encode(current + monitor))
        MonitorScheduler.schedule(context, monitor, true)
        monitor
    }

    suspend fun setEnabled(id: Long, enabled: Boolean) = lock.withLock {
        // An unknown id leaves the list unchanged, but the list is still rewritten and the
        // scheduler is not called.
        val updated = all().map { if (it.id == id) it.copy(enabled = enabled) else it }
        store.writeLocalMonitors(MonitorCodec.encode(updated))
        updated.firstOrNull { it.id == id }?.let { MonitorScheduler.apply(context, it, true) }
    }

    suspend fun setAutoQueueEmails(id: Long, value: Boolean) = lock.withLock {
        val updated = all().map { if (it.id == id) it.copy(autoQueueEmails = value) else it }
        store.writeLocalMonitors(MonitorCodec.encode(updated))
    }

    suspend fun delete(id: Long) = lock.withLock {
        store.writeLocalMonitors(MonitorCodec.encode(all().filterNot { it.id == id }))
        // Runs even when no stored monitor had this id.
        MonitorScheduler.cancel(context, id)
    }

    /** Updates the last-run fields of a monitor after a run. */
    suspend fun recordRun(id: Long, added: Int, error: String = "") = lock.withLock {
        // The error text is cut to 200 characters, so a longer message keeps only its start.
        val updated = all().map {
            if (it.id == id) {
                it.copy(
                    lastRunAt = System.currentTimeMillis(),
                    lastNew = added,
                    lastError = error.take(200)
                )
            } else it
        }
        store.writeLocalMonitors(MonitorCodec.encode(updated))
    }

    /** Re-applies the schedules of all stored monitors. */
    suspend fun syncSchedules() {
        // Runs without the lock, so it works on a snapshot that a concurrent write may replace.
        all().forEach { MonitorScheduler.apply(context, it, false) }
    }

    private companion object {
        /**
         * Lives in the companion, so every repository instance shares this one mutex.
         */
        val lock = Mutex()
    }
}
