package com.evtalio.core.search

import com.evtalio.core.dedup.Deduplicator
import com.evtalio.core.model.Lead
import com.evtalio.core.model.WebsiteStatus

/**
 * The running set of leads, held in memory.
 *
 * It absorbs each batch — merging duplicates via [Deduplicator] and folding
 * re-crawled website verdicts back onto the same lead rather than duplicating
 * it — and [remove] drops leads that this pool added itself.
 */
class LeadPool(initial: List<Lead>) {

    /**
     * This is a copy, so adding to or removing from the pool never alters the caller's list.
     */
    private val pool = initial.toMutableList()

    /**
     * Source ids of leads this pool added itself. Only these can be removed;
     * leads from the initial list stay.
     */
    private val createdHere = HashSet<String>()

    /**
     * Returns a snapshot, which does not follow later changes to the pool.
     */
    val leads: List<Lead> get() = pool.toList()

    /**
     * Folds a batch in. Returns what actually changed: leads newly added
     * and leads a duplicate was merged into.
     */
    fun add(batch: List<Lead>): List<Lead> {
        val changed = mutableListOf<Lead>()
        for (incoming in batch) {
            // The pool already holds earlier leads of this batch, so duplicates within one batch
            // merge rather than both being added.
            val idx = Deduplicator.findMatchIndex(pool, incoming)
            if (idx < 0) {
                pool.add(incoming)
                createdHere.add(incoming.sourceId)
                changed.add(incoming)
            } else {
                // A merge that changes nothing is not reported.
                val merged = Deduplicator.merge(listOf(pool[idx]), listOf(incoming)).first()
                if (merged != pool[idx]) {
                    pool[idx] = merged
                    changed.add(merged)
                }
            }
        }
        return changed
    }

    /**
     * Folds in updated leads. Returns the leads that changed.
     */
    fun enrich(updated: List<Lead>): List<Lead> {
        val changed = mutableListOf<Lead>()
        for (incoming in updated) {
            // Match on the exact source id first, then fall back to the duplicate test.
            val idx = pool.indexOfFirst { it.sourceId == incoming.sourceId }
            if (idx < 0) {
                val match = Deduplicator.findMatchIndex(pool, incoming)
                // The lead has no match here, so add inserts it and returns it as changed.
                if (match < 0) add(listOf(incoming)).firstOrNull()?.let(changed::add)
                else replace(match, incoming)?.let(changed::add)
            } else replace(idx, incoming)?.let(changed::add)
        }
        return changed
    }

    private fun replace(idx: Int, incoming: Lead): Lead? {
        val old = pool[idx]
        var merged = Deduplicator.merge(listOf(old), listOf(incoming)).first()
        // Only take the incoming crawl status when it checked this lead's own site.
        if (old.website == incoming.website &&
            incoming.websiteStatus != old.websiteStatus &&
            incoming.websiteStatus in CRAWL_RESULTS
        ) {
            // This overrides whatever status the merge chose, but only with a LISTED or
            // UNREACHABLE verdict for the same website.
            merged = merged.copy(websiteStatus = incoming.websiteStatus)
        }
        // An existing pitch is never overwritten. The incoming pitch only fills an empty one.
        if (incoming.pitch != null && old.pitch == null) {
            merged = merged.copy(pitch = incoming.pitch)
        }
        // Null tells enrich that nothing changed, so the lead is not reported.
        if (merged == old) return null
        pool[idx] = merged
        return merged
    }

    /**
     * Removes the leads with the given source ids that this pool added itself,
     * and returns them.
     */
    fun remove(sourceIds: Collection<String>): List<Lead> {
        // Only leads added by this pool (see [createdHere]).
        val gone = pool.filter { it.sourceId in sourceIds && it.sourceId in createdHere }
        pool.removeAll(gone)
        return gone
    }

    private companion object {
        /**
         * Only these two statuses count as crawl verdicts that replace the merged status.
         */
        val CRAWL_RESULTS = setOf(WebsiteStatus.LISTED, WebsiteStatus.UNREACHABLE)
    }
}
