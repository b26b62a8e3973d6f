package com.evtalio.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * EvtaLio color system.
 */
object Palette {
    // Backgrounds / surfaces
    val Background = Color(0xFF090D16)
    val Surface = Color(0xFF111827)
    val InputFill = Color(0xFF0F172A)
    val Hairline = Color(0xFF1E293B)

    // Brand + semantic
    val Primary = Color(0xFF2563EB)
    val PrimaryText = Color(0xFF93B4FF)
    val Amber = Color(0xFFF59E0B)
    val AmberBg = Color(0x26F59E0B)         // 15% amber overlay
    val Green = Color(0xFF10B981)
    val GreenBg = Color(0x2610B981)         // 15% green overlay
    val Red = Color(0xFFF87171)
    val RedBg = Color(0x26F87171)           // 15% red overlay

    // Text
    val TextPrimary = Color(0xFFF1F5F9)
    val TextSecondary = Color(0xFF94A3B8)
    val TextMuted = Color(0xFF64748B)
}
