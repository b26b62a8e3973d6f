package com.evtalio.app.ui

import com.evtalio.core.model.Lead

/**
 * One shared rule on which leads a list shows. With the contact requirement on,
 * only leads with contact details show; otherwise all show, those with contact first.
 */
object ContactRule {
    /**
     * True sorts after false, so descending puts leads with contact first; the sort is stable,
     * keeping each group's order.
     */
    fun sorted(leads: List<Lead>): List<Lead> = leads.sortedByDescending { it.hasContact }

    fun visible(leads: List<Lead>, require: Boolean): List<Lead> =
        if (require) leads.filter { it.hasContact } else sorted(leads)

    fun hiddenCount(leads: List<Lead>, require: Boolean): Int =
        if (require) leads.count { !it.hasContact } else 0
}
