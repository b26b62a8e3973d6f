/*
 * Resolves the niche's map tags for a search, and reports a translation step first when the
 * request has no explicit tags and NicheTags has no entry for the niche.
 */
package com.evtalio.core.search

import com.evtalio.core.model.SearchProgress
import com.evtalio.core.model.SearchRequest
import com.evtalio.core.osm.NicheTagResolver
import com.evtalio.core.osm.NicheTags

internal suspend fun SearchPipeline.tagJob(
    request: SearchRequest,
    report: (SearchProgress?, Int, String, StepTracker.Part, Float) -> Unit,
): NicheTagResolver.Resolution {
    // With explicit tags or a table hit, no translation message is shown.
    val needsAi = request.osmTags.isEmpty() && NicheTags.resolve(request.niche) == null
    if (needsAi) {
        report(
            SearchProgress(
                stage = "tags",
                message = "Translating category to map tags",
            ),
            1,
            "Translating category to map tags",
            StepTracker.Part.RESOLVE,
            0.2f,
        )
    }
    // A fresh resolver is built on each call from the pipeline's ai, tagStore and tagTimeoutMs.
    return NicheTagResolver(ai, tagStore, tagTimeoutMs).resolve(
        niche = request.niche,
        requested = request.osmTags,
    )
}
