package com.torvavel.reporter.ui.settings

/**
 * A number field's state: what the user is typing, the parsed number if
 * it parses, and why it does not (when it does not).
 */
data class NumberField(
    val text: String,
    val value: Long?,
    val error: String?,
)
