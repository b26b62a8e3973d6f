/*
 * Holds the app's fixed Compose colors as singleton properties, grouped into surfaces, brand and
 * semantic tones, and text shades, so screens use named colors rather than raw ARGB values.
 */
package com.evtalio.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * EvtaLio color system.
 */
object Palette {
    // Backgrounds / surfaces
    val background = Color(0xFF090D16)
    val surface = Color(0xFF111827)
    val inputFill = Color(0xFF0F172A)
    val hairline = Color(0xFF1E293B)

    // Brand + semantic
    val primary = Color(0xFF2563EB)
    val primaryText = Color(0xFF93B4FF)
    val amber = Color(0xFFF59E0B)
    /**
     * Shares amber's RGB and differs only in the leading alpha byte, so it tints whatever lies
     * beneath it.
     */
    val amberBg = Color(0x26F59E0B)         // 15% amber overlay
    val green = Color(0xFF10B981)
    val greenBg = Color(0x2610B981)         // 15% green overlay
    val red = Color(0xFFF87171)
    val redBg = Color(0x26F87171)           // 15% red overlay

    // Text
    val textPrimary = Color(0xFFF1F5F9)
    val textSecondary = Color(0xFF94A3B8)
    val textMuted = Color(0xFF64748B)
}
