package com.torvavel.reporter.ui.settings

const val BUSY_MINT: String = "mint"
const val BUSY_PAIR_SELF: String = "pair-self"
const val SHOWN_ONCE_WARNING: String = "Copy it now. We show it once and cannot show it again."

/**
 * Null when the field has no two-entry range; bounds are inclusive, so [1, 30] accepts 30 but
 * rejects 31.
 */
fun boundsError(field: String, value: Long, bounds: Map<String, List<Long>>): String? {
    val range: List<Long> = bounds[field] ?: return null
    if (range.size != 2) return null
    return if (value in range[0]..range[1]) null
        else "Must be between ${range[0]} and ${range[1]}."
}
