package com.evtalio.app.ui

import com.evtalio.core.model.Lead
import com.evtalio.core.search.SearchKey

/**
 * Filtering, cascading option lists and labels for prospects.
 *
 * City and niche are matched on their normalized [SearchKey] so "curitiba",
 * "CURITIBA " and "Curitiba" group together; the most common original spelling
 * is shown as the label.
 */
object ProspectFilters {
    /** Normalized city key (SearchKey.norm). */
    fun cityKey(lead: Lead): String = SearchKey.norm(lead.city)

    /** Normalized niche key. */
    fun nicheKey(lead: Lead): String = SearchKey.norm(lead.niche)

    /** Apply a selection's city + niche filters. An empty selection passes all. */
    fun apply(leads: List<Lead>, selection: ProspectSelection): List<Lead> =
        leads.filter { lead ->
            selection.city?.let { cityKey(lead) == it } != false &&
                selection.niche?.let { nicheKey(lead) == it } != false
        }

    /** Cities that have at least one lead, optionally limited to a niche. */
    fun cityOptions(leads: List<Lead>, selection: ProspectSelection): List<ProspectOption> {
        // Niche options come only from leads in the selected city, but the selected niche itself
        // is ignored here. That way every city stays offered while a niche is chosen, and the user
        // can switch city without clearing the niche.
        val pool = leads.filter { selection.niche == null || nicheKey(it) == selection.niche }
        return options(pool, ::cityKey, { it.city }, selection.city)
    }

    /** Niches that have at least one lead, optionally limited to a city. */
    fun nicheOptions(leads: List<Lead>, selection: ProspectSelection): List<ProspectOption> {
        // Mirrors the city options: limited by the selected city only, so any niche in that city
        // can be picked.
        val pool = leads.filter { selection.city == null || cityKey(it) == selection.city }
        return options(pool, ::nicheKey, { it.niche }, selection.niche)
    }

    /**
     * "City + niche" combinations present in the leads, largest first.
     * Returns the selection, a ready title, and the lead count.
     */
    fun searchOptions(leads: List<Lead>): List<Triple<ProspectSelection, String, Int>> =
        leads
            .groupBy { cityKey(it) to nicheKey(it) }
            .filterKeys { (city, niche) -> city.isNotEmpty() && niche.isNotEmpty() }
            .map { (keys, group) ->
                Triple(
                    ProspectSelection(keys.first, keys.second),
                    titleOf(group.first().city, group.first().niche, group.size),
                    group.size,
                )
            }
            .sortedWith(
                compareByDescending<Triple<ProspectSelection, String, Int>> { it.third }.thenBy { it.second }
            )

    /** Friendly title for a (shown) set, labelled by the selected city/niche. */
    fun title(shown: List<Lead>, all: List<Lead>, selection: ProspectSelection): String {
        if (selection.isAll) return "All prospects (${shown.size})"
        val city = selection.city?.let { labelFor(all, it, ::cityKey) { l -> l.city } } ?: "All cities"
        val niche = selection.niche?.let { labelFor(all, it, ::nicheKey) { l -> l.niche } } ?: "All niches"
        return "$city · $niche (${shown.size})"
    }

    /** CSV filename from the selected city/niche labels, file-safe, no spaces. */
    fun csvFileName(all: List<Lead>, selection: ProspectSelection): String {
        val parts = listOfNotNull(
            selection.city?.let { labelFor(all, it, ::cityKey) { l -> l.city } },
            selection.niche?.let { labelFor(all, it, ::nicheKey) { l -> l.niche } },
        )
        // A label made only of symbols becomes empty after fileSafe and is dropped. If no part
        // remains, "All" is used. Example: "São Paulo" and "dentists" give
        // EvtaLio_São_Paulo_dentists.csv, because letters with accents are kept.
        val name = parts.map(::fileSafe).filter { it.isNotEmpty() }
            .ifEmpty { listOf("All") }
            .joinToString("_")
        return "EvtaLio_${name}.csv"
    }

    /** Replace runs of non-letters/digits with underscores and trim them from the ends. */
    fun fileSafe(text: String): String =
        text.trim()
            .replace(Regex("[^\\p{L}\\p{N}]+"), "_")
            .trim('_')

    /** Collapse whitespace and capitalize the first letter of each word for display. */
    fun display(text: String): String =
        text.trim().split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }

    private fun titleOf(city: String, niche: String, count: Int): String =
        "${display(city)} · ${display(niche)} ($count)"

    private fun options(
        leads: List<Lead>,
        keyOf: (Lead) -> String,
        labelOf: (Lead) -> String,
        keep: String?,
    ): List<ProspectOption> {
        // Leads whose city or niche normalizes to empty are grouped under "" and dropped, so they
        // never get an option.
        val grouped = leads.groupBy(keyOf).filterKeys { it.isNotEmpty() }
        val list = grouped.map { (key, group) ->
            ProspectOption(key, display(mostCommon(group.map(labelOf))), group.size)
        }.toMutableList()
        // Keep the current selection visible even when nothing matches it.
        if (keep != null && list.none { it.key == keep }) {
            // The key already passed normalization, so it serves as its own label. With count 0 it
            // sorts after every real option, since grouped options always count at least 1.
            list += ProspectOption(keep, keep, 0)
        }
        // Equal counts are ordered by label, ignoring case.
        return list.sortedWith(compareByDescending<ProspectOption> { it.count }.thenBy { it.label.lowercase() })
    }

    /** Most frequent original spelling for a key — used as its display label. */
    private fun labelFor(all: List<Lead>, key: String, keyOf: (Lead) -> String, labelOf: (Lead) -> String): String {
        // Searches all leads, not only the shown ones, so the label stays the same whatever else
        // is filtered. If no lead has the key, the key itself is displayed.
        val labels = all.filter { keyOf(it) == key }.map(labelOf)
        return display(if (labels.isEmpty()) key else mostCommon(labels))
    }

    /** The most frequent non-blank value (ties → alphabetically last). */
    private fun mostCommon(values: List<String>): String =
        values.map { it.trim() }.filter { it.isNotEmpty() }
            .groupingBy { it }.eachCount()
            .maxWithOrNull(compareBy({ it.value }, { it.key }))
            ?.key ?: ""
}
