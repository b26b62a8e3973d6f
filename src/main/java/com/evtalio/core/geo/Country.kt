package com.evtalio.core.geo

/** An ISO 3166-1 alpha-2 code with its English name. */
data class Country(val code: String, val name: String)
