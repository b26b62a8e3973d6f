package com.evtalio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

import com.evtalio.core.geo.Countries
import com.evtalio.core.geo.PlaceSuggestion
import com.evtalio.core.geo.SearchLocation

/**
 * The Country → State → City choice, held together because they are only valid
 * as a set. Changing the country clears the state and city, and picking a city
 * fills in the state when it is still blank.
 */
class LocationFields(
    countryCode: String = "",
    state: String = "",
    city: String = "",
) {
    var countryCode by mutableStateOf(countryCode)
        private set
    var state by mutableStateOf(state)
        private set
    var city by mutableStateOf(city)
        private set
    var picked: PlaceSuggestion? by mutableStateOf(null)
        private set

    fun chooseCountry(code: String) {
        // Compared ignoring case, so choosing the current country again keeps the state and city.
        if (code.equals(countryCode, true)) return
        countryCode = code.uppercase()
        state = ""
        city = ""
        picked = null
    }

    fun chooseState(value: String) {
        state = value.trim()
        picked = null
    }

    /** City typed by hand — disowns any suggestion that no longer matches the text. */
    fun typeCity(value: String) {
        city = value
        // A case change or extra spaces keep the suggestion; only a different city name drops it.
        if (picked != null && !picked!!.city.equals(value.trim(), true)) picked = null
    }

    /** City chosen from suggestions: fills the text fields from the match. */
    fun pick(suggestion: PlaceSuggestion) {
        city = suggestion.city
        // A state already entered is kept; otherwise region is used, falling back to the
        // suggestion's state when region is blank.
        if (state.isBlank()) state = suggestion.region.ifBlank { suggestion.state }
        picked = suggestion
    }

    fun clearCity() {
        city = ""
        picked = null
    }

    /** Display name for the chosen country. */
    val country: String get() = Countries.nameOf(countryCode)

    /** Minimum a scan needs: a real country and a city. */
    val ready: Boolean get() = Countries.isValidCode(countryCode) && city.isNotBlank()

    fun toLocation(): SearchLocation = SearchLocation.from(countryCode, state, city, picked)

    companion object {
        // Only the three strings are saved; picked comes back null, so toLocation gets no
        // suggestion after restore.
        val Saver = listSaver<LocationFields, Any>(
            save = { listOf(it.countryCode, it.state, it.city) },
            restore = { LocationFields(it[0] as String, it[1] as String, it[2] as String) },
        )
    }
}
