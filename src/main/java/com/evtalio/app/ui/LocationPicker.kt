/*
 * Builds a Compose location form from a country selector, an optional state selector and a
 * free-text city field with place suggestions. LocationSection reads the current values from a
 * LocationFields, opens CountrySheet or StateSheet through two local flags, and writes the user's
 * choices back through chooseCountry, chooseState, typeCity and pick. A LaunchedEffect keyed on
 * city, country, state and an armed flag waits SUGGEST_DEBOUNCE_MS, calls findPlaces on the IO
 * dispatcher and shows the returned suggestions under the city field. The sheets, rows and
 * selector fields are shared building blocks, and every picker row goes through OptionRow.
 */
package com.evtalio.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.evtalio.app.ui.theme.Palette
import com.evtalio.core.geo.Countries
import com.evtalio.core.geo.PlaceSuggester
import com.evtalio.core.geo.PlaceSuggestion
import com.evtalio.core.geo.Regions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Place suggestions for [typed] in the country of [fields], narrowed to its state when set. Blocking. */
internal fun findPlaces(suggester: PlaceSuggester, typed: String, fields: LocationFields): List<PlaceSuggestion> =
    suggester.suggest(typed, fields.countryCode, fields.state.ifBlank { null })

/** Debounce before looking up place suggestions for a typed city. */
const val SUGGEST_DEBOUNCE_MS = 1000L

/**
 * Remembers a [LocationFields] that survives configuration changes and
 * process death.
 */
@Composable
fun rememberLocationFields(initialCountryCode: String = ""): LocationFields =
    rememberSaveable(saver = LocationFields.Saver) {
        // Runs only on first composition. Later values of initialCountryCode are ignored, and
        // after process death the object is rebuilt through LocationFields.Saver.
        LocationFields(initialCountryCode)
    }

/** A tappable field-shaped row that opens a sheet rather than being typed. */
@Composable
private fun SelectorField(
    label: String,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // The order of the modifiers matters: clip comes before background and clickable, so the fill
    // and the ripple both follow fieldShape. The border is drawn with the same shape, and the
    // padding comes last so the whole 56dp-minimum area stays tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(fieldShape)
            .background(Palette.inputFill)
            .border(BorderStroke(1.dp, Palette.hairline), fieldShape)
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight(1f) column takes all the width the trailing icon does not use, which keeps
        // the icon at the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color = Palette.textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
            // A blank value shows the placeholder instead, so callers pass an empty string to mean
            // nothing is chosen.
            Text(
                text = value.ifBlank { placeholder },
                color = if (value.isNotBlank() && enabled) {
                    // The primary colour is used only when there is a real value and the field is
                    // enabled. A disabled field with a value still shows the value, but muted.
                    Palette.textPrimary
                } else {
                    Palette.textMuted
                },
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        Icon(
            imageVector = Icons.Outlined.ExpandMore,
            contentDescription = null,
            tint = Palette.textSecondary,
        )
    }
}

/** A bottom sheet with a title above the given content. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PickerSheet(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height, so the search field and list
    // appear together instead of a half-height peek.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.surface,
        contentColor = Palette.textPrimary,
        scrimColor = Color(0xB3000000),
    ) {
        // Limits the content to 88% of the available height. imePadding keeps the search field and
        // the list above the keyboard while typing.
        Column(
            modifier = Modifier
                .fillMaxHeight(0.88f)
                .padding(horizontal = screenPadding)
                .navigationBarsPadding()
                .imePadding(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
            )
            // Content runs in ColumnScope, so callers can give their LazyColumn weight(1f) and
            // have it fill what is left below the title.
            content()
        }
    }
}

/**
 * One tappable choice in a picker list. The title takes the spare width, then the optional
 * trailing text and the check mark follow at the end.
 */
@Composable
private fun OptionRow(
    title: String,
    trailing: String? = null,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = if (selected) Palette.primaryText else Palette.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        // Every caller in this document passes null, so the trailing text is not drawn here.
        if (trailing != null) {
            Text(
                text = trailing,
                color = Palette.textMuted,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        if (selected) {
            Spacer(Modifier.width(8.dp))
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                tint = Palette.primaryText,
                modifier = Modifier.size(18.dp),
            )
        }
    }
    // The divider sits below every row, including the last one in a list.
    HorizontalDivider(color = Palette.hairline)
}

/**
 * Searchable country list. With an empty query the common countries are
 * listed first, followed by all countries.
 */
@Composable
fun CountrySheet(
    selectedCode: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Saved across configuration changes, so a rotation keeps the search text while the sheet is
    // open.
    var query by rememberSaveable { mutableStateOf("") }

    PickerSheet(title = "Country", onDismiss = onDismiss) {
        AppTextField(
            value = query,
            onValueChange = { query = it },
            label = "Search country",
            placeholder = "Name or code, e.g. United Kingdom or GB",
        )

        // weight(1f) lets the list scroll within the space left under the search field, instead of
        // measuring without a height limit.
        LazyColumn(modifier = Modifier.weight(1f)) {
            if (query.isBlank()) {
                item { SectionHeader("Common") }
                // The "c-" and "a-" prefixes keep the keys distinct when a code appears in both
                // the common list and the full list, because LazyColumn rejects duplicate keys.
                items(Countries.common, key = { "c-${it.code}" }) { country ->
                    OptionRow(
                        title = country.name,
                        trailing = null,
                        selected = country.code == selectedCode,
                        onClick = { onPick(country.code) },
                    )
                }
                item { SectionHeader("All countries") }
                items(Countries.all, key = { "a-${it.code}" }) { country ->
                    OptionRow(
                        title = country.name,
                        trailing = null,
                        selected = country.code == selectedCode,
                        onClick = { onPick(country.code) },
                    )
                }
            } else {
                // The search runs on each recomposition while the query is not blank, on the
                // calling thread.
                val results = Countries.search(query)
                // When there is no match, only the header row is shown. The items call below then
                // adds nothing.
                if (results.isEmpty()) {
                    item { SectionHeader("No matching country") }
                }
                items(results, key = { "s-${it.code}" }) { country ->
                    OptionRow(
                        title = country.name,
                        trailing = null,
                        selected = country.code == selectedCode,
                        onClick = { onPick(country.code) },
                    )
                }
            }
        }
    }
}

/**
 * State / province for one country.
 *
 * Free text is allowed. When the country has a known list it is narrowed
 * as you type; otherwise the box is the only input and the note says so.
 */
@Composable
fun StateSheet(
    countryCode: String,
    countryName: String,
    selected: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    // An empty list means the country has no known regions. It switches the note text, the
    // placeholder example and the list shown for a blank query.
    val known = Regions.forCountry(countryCode)

    PickerSheet(title = "State / Province", onDismiss = onDismiss) {
        Text(
            text = if (known.isEmpty()) {
                "Type the state, province or county in $countryName. Optional."
            } else {
                "Optional. Narrows the city search inside $countryName."
            },
            color = Palette.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )

        // The Done key commits the trimmed text only when it is not blank. A blank query leaves
        // the sheet open and changes nothing.
        AppTextField(
            value = query,
            onValueChange = { query = it },
            label = "Search or type",
            placeholder = "e.g. ${known.firstOrNull() ?: "West Yorkshire"}",
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                if (query.isNotBlank()) onPick(query.trim())
            }),
        )

        // A blank query shows the whole known list. Otherwise Regions.search narrows it, and for a
        // country with no known regions the result may be empty.
        val results = if (query.isBlank()) known else Regions.search(countryCode, query)
        LazyColumn(modifier = Modifier.weight(1f)) {
            item {
                // Picking this row passes an empty string, which StateSheet treats as no state:
                // the row is marked selected whenever selected is blank.
                OptionRow(
                    title = "Any state / province",
                    trailing = null,
                    selected = selected.isBlank(),
                    onClick = { onPick("") },
                )
            }

            // Offer "use what I typed" whenever the typed value is not
            // already an exact entry in the results - this is how a region
            // absent from the list still gets into the search.
            if (query.isNotBlank()) {
                val typed = query.trim()
                // The match ignores case, so typing "west yorkshire" when "West Yorkshire" is in
                // the results hides the "Use" row. The exact entry below is then picked instead.
                if (results.none { it.equals(typed, ignoreCase = true) }) {
                    item {
                        OptionRow(
                            title = "Use \u201c$typed\u201d",
                            trailing = null,
                            selected = false,
                            onClick = { onPick(typed) },
                        )
                    }
                }
            }

            // The selected check compares the strings exactly, case included, unlike the "Use"
            // test above.
            items(results, key = { "r-$it" }) { region ->
                OptionRow(
                    title = region,
                    trailing = null,
                    selected = region == selected,
                    onClick = { onPick(region) },
                )
            }
        }
    }
}

/**
 * The location block: country and state selectors and a city field.
 *
 * Once a country is chosen, typing a city looks up place suggestions after
 * a debounce and lists them under the field; picking one commits it to
 * [fields].
 *
 * [onCountryChosen] is called with the code of a newly chosen country.
 */
@Composable
fun LocationSection(
    fields: LocationFields,
    modifier: Modifier = Modifier,
    suggester: PlaceSuggester = remember { PlaceSuggester() },
    onCountryChosen: (String) -> Unit = {},
    /** Called from the keyboard's Search action in the city field. */
    onSubmit: () -> Unit = {},
) {
    // These five values use remember, not rememberSaveable. Open sheets, the suggestions, the
    // progress flag and armed all reset after a configuration change.
    var countrySheet by remember { mutableStateOf(false) }
    var stateSheet by remember { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf<List<PlaceSuggestion>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    // Stays false until the user edits the city, so a restored or prefilled city does not start a
    // lookup on its own. Choosing a new country sets it back to false.
    var armed by remember { mutableStateOf(false) }

    val country = fields.country
    val countryCode = fields.countryCode
    val state = fields.state
    val city = fields.city
    val picked = fields.picked
    // Gates the state selector, the city field and the suggestion effect. The country row shows
    // "name (code)" only when this is true.
    val hasCountry = Countries.isValidCode(countryCode)

    // Suggestions are offered only after the user has typed in the city field.
    LaunchedEffect(city, countryCode, state, armed) {
        // Reads fields.city at the time the effect starts. The city key makes each edit restart
        // the effect.
        val typed = fields.city.trim()
        // Nothing to offer without a country, for fewer than two characters,
        // or once a place has been picked.
        if (!armed || !hasCountry || typed.length < 2 || fields.picked != null) {
            // Clearing here removes any old list as soon as the text drops below two characters, a
            // place is picked, or the country becomes invalid.
            suggestions = emptyList()
            searching = false
            return@LaunchedEffect
        }
        // This is the debounce. A change to any key cancels the effect while it waits, so typing
        // "Br" and then "Bra" within 1000 ms runs only one lookup, for "Bra", 1000 ms after the
        // last keystroke.
        delay(SUGGEST_DEBOUNCE_MS)
        // Old suggestions are kept while a new lookup runs, so the progress row below appears only
        // when there is nothing to show yet.
        searching = true
        // The suggester call blocks, so it runs off the main thread. If the keys change while it
        // runs, cancellation at the end of withContext drops the result, and suggestions is not
        // overwritten with a stale list.
        suggestions = withContext(Dispatchers.IO) {
            // A blank state is sent as null, so choosing "Any state / province" removes the region
            // filter from the next lookup.
            findPlaces(suggester, typed, fields)
        }
        // Reached only when the lookup finished without being cancelled.
        searching = false
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 1. Country - always first, and strict.
        SelectorField(
            label = "Country",
            value = if (hasCountry) "$country ($countryCode)" else "",
            placeholder = "Select a country",
            onClick = { countrySheet = true },
        )

        // 2. State - enabled only once a country has been chosen, because
        // the list belongs to one country.
        SelectorField(
            label = "State / Province (optional)",
            value = state,
            placeholder = if (hasCountry) "Any state / province" else "Select a country first",
            enabled = hasCountry,
            onClick = { stateSheet = true },
        )

        // 3. City - free text, with place suggestions below.
        AppTextField(
            value = city,
            onValueChange = {
                armed = true
                fields.typeCity(it)
            },
            label = "Target City",
            placeholder = if (hasCountry) "e.g. Bradford" else "Select a country first",
            assistive = picked?.let { "Matched: ${it.label}" },
            enabled = hasCountry,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
        )

        // 4. Place suggestions, or a progress row while the first lookup runs.
        if (searching || suggestions.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(fieldShape)
                    .background(Palette.inputFill)
                    .border(BorderStroke(1.dp, Palette.hairline), fieldShape),
            ) {
                // The spinner row and the suggestion rows can both be present in the box, but the
                // spinner is drawn only while the list is empty.
                if (searching && suggestions.isEmpty()) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = Palette.primaryText,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = "Finding places in $country...",
                            color = Palette.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The rows are drawn in a plain Column, not a lazy list. Each row is composed
                // every time the box is shown.
                suggestions.forEach { suggestion ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The list is cleared right after the pick so the box closes on
                                // this frame, without waiting for the effect to run again.
                                fields.pick(suggestion)
                                suggestions = emptyList()
                            }
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Place,
                            contentDescription = null,
                            tint = Palette.textSecondary,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = suggestion.label,
                            color = Palette.textPrimary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }

    // The sheets are composed outside the form's Column. Each one shows only while its flag is
    // true, and every dismiss or pick sets the flag back to false.
    if (countrySheet) {
        // A pick sets armed to false and empties the list, so the city already typed does not
        // start a lookup in the new country until it is edited again. onCountryChosen then gets
        // the new code.
        CountrySheet(
            selectedCode = countryCode,
            onDismiss = { countrySheet = false },
            onPick = { code ->
                fields.chooseCountry(code)
                armed = false
                suggestions = emptyList()
                onCountryChosen(code)
                countrySheet = false
            },
        )
    }
    if (stateSheet) {
        // A pick changes fields.state, which is a key of the effect. If armed is true, the city
        // has at least two characters and nothing is picked, a new lookup runs, narrowed to that
        // region.
        StateSheet(
            countryCode = countryCode,
            countryName = country,
            selected = state,
            onDismiss = { stateSheet = false },
            onPick = { region ->
                fields.chooseState(region)
                stateSheet = false
            },
        )
    }
}
