package com.torvavel.reporter.ui.components

/** A state predicate pill: bordered capsule + glyph + word, glyph first. */
data class PillSpec(
    val glyph: String,
    val label: String,
    val tone: PillTone,
) {
    /**
     * Glyph, one space, then label: ("●", "Confirmed") gives "● Confirmed".
     */
    fun marked(): String = "$glyph $label"
}
