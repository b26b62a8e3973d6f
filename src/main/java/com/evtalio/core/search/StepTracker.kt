package com.evtalio.core.search

/**
 * Tracks which of the four steps is running and produces an overall fraction that moves only
 * forward, so it never rewinds when a background task finishes late.
 *
 * Steps (1–4 of 4): resolve → fetch (map+web) → crawl → finalize. The fraction weights each step
 * so it reaches 1.00 only once every part is complete.
 */
class StepTracker(private val wantOsm: Boolean, private val wantWeb: Boolean) {

    enum class Part { RESOLVE, MAP, WEB, CRAWL, FINALIZE }

    // Fractions are in 0..1.
    private val local: MutableMap<Part, Float> = Part.entries.associateWith { 0f }.toMutableMap()

    // The running step number (1..STEPS) and label, and the live counts the status row shows.
    private var step: Int = 1
    private var label: String = "Starting"
    private var map: Int = 0
    private var web: Int = 0
    private var places: Int = 0
    private var crawled: Int = 0

    // Largest scanned total seen so far in this run.
    private var scanned: Int = 0

    // Without OpenStreetMap there is nothing to resolve, so the run starts at step 2.
    init {
        if (!wantOsm) {
            local[Part.RESOLVE] = 1f
            step = 2 // Fetching businesses
        }
    }

    @Synchronized
    fun set(part: Part, value: Float): Float = monotonic {
        local[part] = maxOf(local.getValue(part), value.coerceIn(0f, 1f))
    }

    /** Advance the labelled step (forward-only, so a late earlier-stage line never rewinds it). */
    @Synchronized
    fun label(forStep: Int, text: String) {
        // An equal step may still replace the label.
        if (forStep >= step) {
            step = forStep
            label = text
        }
    }

    /**
     * Update the live counts. The scanned total never shrinks within a run; the other counts are
     * replaced with the latest values.
     */
    @Synchronized
    fun counts(map: Int, web: Int, places: Int, crawled: Int, scanned: Int = 0) {
        // Scanned keeps the largest of the old total, the reported total and the sum of the three
        // counts, so counts 3, 4 and 2 keep it at 9 or more.
        this.scanned = maxOf(this.scanned, scanned, map + web + places)
        this.map = map
        this.web = web
        this.places = places
        this.crawled = crawled
    }

    /** The overall fraction; it never decreases. */
    @Synchronized
    fun fraction(): Float = fractionLocked()

    @Synchronized
    fun status(): StepStatus = StepStatus(step, label, map, web, places, crawled, scanned = scanned)

    /** Snap to 1.00 — the whole run is finished. */
    @Synchronized
    fun complete(): Float {
        Part.entries.forEach { local[it] = 1f }
        step = STEPS
        label = "Finalizing"
        // Setting lastFraction here keeps every later fraction() at 1, since the running maximum
        // cannot drop.
        lastFraction = 1f
        return 1f
    }

    /**
     * Callers must already hold the lock, because fractionLocked does not take it.
     */
    private inline fun monotonic(block: () -> Unit): Float {
        block()
        return fractionLocked()
    }

    private fun fractionLocked(): Float {
        // The fetch share is the average of the enabled map and web parts.
        val stageFractions = listOfNotNull(
            local.getValue(Part.MAP).takeIf { wantOsm },
            local.getValue(Part.WEB).takeIf { wantWeb },
        )
        // With both map and web disabled the list is empty and its average is NaN, so the fetch
        // share falls back to 0. Example: map on, web off, MAP at 0.5 gives 0.5 × 0.45 = 0.225.
        val fetch: Double = stageFractions.average().takeUnless { it.isNaN() } ?: 0.0
        val overall = (local.getValue(Part.RESOLVE) * RESOLVE_W +
            fetch * FETCH_W +
            local.getValue(Part.CRAWL) * CRAWL_W +
            local.getValue(Part.FINALIZE) * FINALIZE_W)
        lastFraction = maxOf(lastFraction, overall.toFloat().coerceIn(0f, 1f))
        return lastFraction
    }

    private var lastFraction = 0f

    companion object {
        /** Resolve → Fetch → Crawl → Finalize. */
        const val STEPS: Int = 4

        // The step weights: resolve 0.15 + fetch 0.45 + crawl 0.30 + finalize 0.10 = 1.00.
        const val RESOLVE_W = 0.15
        const val FETCH_W = 0.45
        const val CRAWL_W = 0.30
        const val FINALIZE_W = 0.10
    }
}
