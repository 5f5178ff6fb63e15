package com.torvavel.reporter

/**
 * The pure rule for reading a typed amount.
 *
 * Typed rupees become a paise integer. Any other reading fails closed and
 * yields null.
 */
object AmountInput {

    /** Digits with at most two decimals. */
    private val PATTERN = Regex("""^\d+(\.\d{1,2})?$""")

    /** The amount in paise, or null when the text is not a valid positive amount. */
    fun toPaise(raw: String): Long? {
        // Surrounding whitespace is ignored, so " 12.50 " reads the same as "12.50".
        val s = raw.trim()
        if (s.isEmpty() || !PATTERN.matches(s)) return null
        val parts = s.split(".")
        // A digit run too long for Long fails here and yields null.
        val rupees = parts[0].toLongOrNull() ?: return null
        val paise = when {
            parts.size == 1 -> 0L
            // One decimal means tenths, so "12.5" gives 1250 paise.
            parts[1].length == 1 -> parts[1].toLong() * 10
            else -> parts[1].toLong()
        }
        val total = rupees * 100 + paise
        // Zero amounts such as "0" or "0.00" are rejected.
        return if (total > 0) total else null
    }
}
