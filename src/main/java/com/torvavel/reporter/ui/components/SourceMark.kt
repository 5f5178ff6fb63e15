/*
 * Glyph and tone for a source kind, with no label, chosen by sourceMark.
 */
package com.torvavel.reporter.ui.components

data class SourceMark(
    val glyph: String,
    val tone: PillTone,
)
