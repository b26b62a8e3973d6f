/*
 * Sends the sheet's subject and body to the tailor callback and, on success, replaces only the
 * body; otherwise it writes a fallback note instead of changing the draft.
 */
package com.evtalio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.evtalio.core.model.Lead
import com.evtalio.core.outreach.OutreachDraft
import com.evtalio.core.outreach.TailorResult

/** Rewrites the compose-sheet's current opening to suit [lead]. [note] explains what happened so
 *  nothing degrades in silence. */
suspend fun tailorPitch(
    tailor: suspend (Lead, OutreachDraft) -> TailorResult?,
    lead: Lead,
    busy: MutableState<Boolean>,
    subject: MutableState<TextFieldValue>,
    body: MutableState<TextFieldValue>,
    note: MutableState<String?>,
) {
    busy.value = true
    // The snapshot is taken before the suspending call, so the callback sees the text as it stood
    // when tailoring began.
    val current = OutreachDraft(subject.value.text, body.value.text)
    val result = tailor(lead, current)
    if (result != null && result.tailored) {
        // The subject stays as typed; the new value starts with the cursor at the beginning.
        body.value = TextFieldValue(result.draft.body)
        note.value = "Opening rewritten. Review it, then save."
    } else {
        // A null result or a blank note both fall back to the fixed message.
        note.value = result?.note?.takeIf { it.isNotBlank() }
            ?: "AI tailoring was not available."
    }
    busy.value = false
}
