package com.evtalio.core.model

/** One OpenStreetMap tag filter, e.g. amenity=dentist. */
data class NicheTag(val key: String, val value: String)
