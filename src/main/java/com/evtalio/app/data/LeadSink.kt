package com.evtalio.app.data

import com.evtalio.core.model.Lead

/**
 * Write target for found leads.
 */
interface LeadSink {
    /** Inserts or updates [leads]. */
    suspend fun upsert(leads: List<Lead>)

    /** Drops every lead the source [sourceId] contributed. */
    suspend fun deleteBySource(sourceId: String)
}
