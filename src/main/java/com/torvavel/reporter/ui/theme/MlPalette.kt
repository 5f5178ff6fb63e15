package com.torvavel.reporter.ui.theme

import androidx.compose.ui.graphics.Color

/** The role-named palette. */
data class MlPalette(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val line: Color,
    val fg: Color,
    val muted: Color,
    val primary: Color,
    val primaryHover: Color,
    val onPrimary: Color,
    val accent: Color,
    val onAccent: Color,
    val ok: Color,
    val warn: Color,
    val danger: Color,
)
