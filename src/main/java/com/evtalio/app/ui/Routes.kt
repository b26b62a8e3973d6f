/*
 * Holds the navigation route strings; leadDetail fills LeadDetail's {id} placeholder, so 42 gives
 * "lead/42".
 */
package com.evtalio.app.ui

/** Navigation routes as constants. */
object Routes {
    const val Search = "search"
    const val Leads = "leads"
    const val LeadDetail = "lead/{id}"
    const val Automation = "automation"
    const val Settings = "settings"

    fun leadDetail(id: Long) = "lead/$id"
}
