/*
 * Wraps content in MaterialTheme with a dark color scheme whose main slots come from Palette.
 */
package com.evtalio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** The app's dark Material3 theme, built from [Palette]. */
@Composable
fun EvtaLioTheme(content: @Composable () -> Unit) {
    // Both outline slots share the hairline color and surfaceContainer matches surface; slots not
    // named here keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Palette.primary,
            background = Palette.background,
            surface = Palette.surface,
            surfaceContainer = Palette.surface,
            surfaceVariant = Palette.inputFill,
            outline = Palette.hairline,
            outlineVariant = Palette.hairline,
            error = Palette.red,
            onBackground = Palette.textPrimary,
            onSurface = Palette.textPrimary,
            onSurfaceVariant = Palette.textSecondary,
        ),
        content = content,
    )
}
