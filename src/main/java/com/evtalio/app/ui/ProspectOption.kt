package com.evtalio.app.ui

/** A city or category available to filter by, with how many prospects it holds. */
data class ProspectOption(val key: String, val label: String, val count: Int)
