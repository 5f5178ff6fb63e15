package com.torvavel.parser

/** String rules as JavaScript has them, so the parser reads a text the way the server does. */
object JsDialect {
    /** JavaScript's `\s`: the same class [HdfcParser] spells out. */
    private val WS = Regex(
        "[\\t\\n\\u000B\\u000C\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]",
    )
    private val LEADING = Regex("^" + WS.pattern + "+")
    private val TRAILING = Regex(WS.pattern + "+$")

    /** `String.prototype.trim`: strips that whitespace from both ends, nothing else. */
    fun trim(s: String): String = s.replace(LEADING, "").replace(TRAILING, "")
}
