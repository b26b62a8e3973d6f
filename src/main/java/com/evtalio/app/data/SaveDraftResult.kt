/*
 * Lists the four outcomes a draft save can report.
 */
package com.evtalio.app.data

enum class SaveDraftResult {
    UPDATED,

    QUEUED,

    ALREADY_SENT,

    NOT_ELIGIBLE
}
