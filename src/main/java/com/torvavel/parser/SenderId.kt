package com.torvavel.parser

/**
 * HDFC-only gate.
 * Matches HDFCBK sender IDs with an optional one-letter suffix, after trimming and
 * upper-casing, e.g. "VM-HDFCBK", "AD-HDFCBK", "JK-HDFCBK-S".
 */
object SenderId {
    private val HDFC = Regex("[A-Z]{2}-HDFCBK(-[A-Z])?")

    fun isHdfc(sender: String?): Boolean {
        if (sender == null) return false
        // This is a whole-string match, so " vm-hdfcbk" passes but "VM-HDFCBK-XY" fails.
        return HDFC.matches(JsDialect.trim(sender).uppercase())
    }
}
