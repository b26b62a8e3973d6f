package com.evtalio.app.ui

/** Colour role of a badge. */
enum class PillKind { Neutral, Amber, Green, Blue, Red }
