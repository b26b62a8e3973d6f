/*
 * Adapts the core OutreachStore contract to a Room DAO, so scheduling code reads and updates
 * outreach rows without handling entities. Each call forwards to the DAO, and scheduled rows are
 * turned into OutreachItem values with toItem.
 */
package com.evtalio.app.data

import com.evtalio.core.outreach.OutreachItem
import com.evtalio.core.outreach.OutreachStore

class RoomOutreachStore(private val dao: OutreachDao) : OutreachStore {

    override suspend fun pending(): List<OutreachItem> =
        dao.scheduled().map { it.toItem() }

    override suspend fun sentSince(sinceMs: Long): List<Long> =
        dao.sentSince(sinceMs)

    override suspend fun reschedule(slots: Map<Long, Long>) {
        // Each map entry, keyed by id and holding the new time, is written by its own setSlot call
        // rather than as one batch.
        slots.forEach { (id, at) -> dao.setSlot(id, at) }
    }

    override suspend fun markSent(id: Long, atMs: Long) {
        dao.markSent(id, atMs)
    }

    override suspend fun markAttempt(
        id: Long,
        attempts: Int,
        error: String,
        failed: Boolean
    ) {
        // The error text is cut to its first 200 characters. When failed is true the row is set to
        // STATUS_FAILED, and otherwise it is set to STATUS_SCHEDULED.
        dao.markAttempt(
            id,
            attempts,
            error.take(200),
            if (failed) OutreachEntity.STATUS_FAILED else OutreachEntity.STATUS_SCHEDULED
        )
    }
}
