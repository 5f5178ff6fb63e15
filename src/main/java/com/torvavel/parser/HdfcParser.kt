/*
 * Turns one HDFC credit alert text into a ParsedCredit, or null when nothing can be extracted with
 * certainty. parse checks the e-mail template first: exactly one e-mail anchor sends the text to
 * parseEmailWindow, which searches for the date, reference and sender near that anchor. With no
 * e-mail anchor, the text must hold exactly one SMS anchor, and the full SMS pattern then supplies
 * every field. Both paths convert the amount with toPaise.
 */
package com.torvavel.parser

/**
 * Parses HDFC Bank UPI credit alerts, in either the SMS or the e-mail template.
 * Unknown formats and texts with more than one matching alert yield null instead of a guess.
 */
object HdfcParser {
    /** Whitespace class equivalent to JavaScript's `\s`. */
    private const val WS =
        "[\\t\\n\\u000B\\u000C\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]"

    /** SMS credit alert template. */
    private val SMS = Regex(
        "Rs\\.?" + WS + "*(\\d[\\d,]*(?:\\.\\d+)?)" + WS + "+credited to" + WS + "+(?:HDFC Bank" +
            WS + "+)?[Aa]/c" + WS + "+([\\w*]+)" + WS + "+on" + WS + "+(\\d{2}-\\d{2}-\\d{2})" +
            WS + "+(?:from|by" + WS + "+a/c" + WS + "+linked" + WS + "+to)" + WS + "+VPA" + WS +
            "+([^\\n\\r\\u2028\\u2029]+?)" + WS + "*\\(UPI(?:" + WS + "*Ref" + WS + "*No)?\\.?" +
            WS + "*(\\d{12})\\)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Matches only the amount-to-account prefix, so each alert is counted even when the rest of
     * the SMS pattern would fail.
     */
    private val SMS_ANCHOR = Regex(
        "Rs\\.?" + WS + "*[\\d,]+(?:\\.\\d+)?" + WS + "+credited" + WS + "+to" + WS + "+" +
            "(?:HDFC" + WS + "+Bank" + WS + "+)?[Aa]/c" + WS + "+[\\w*]+",
        RegexOption.IGNORE_CASE,
    )

    private val EMAIL_ANCHOR = Regex(
        "Rs\\.?" + WS + "*(\\d[\\d,]*(?:\\.\\d+)?)" + WS + "+has" + WS + "+been" + WS + "+successfully" +
            WS + "+credited" + WS + "+to" + WS + "+" +
            "your" + WS + "+HDFC" + WS + "+Bank" + WS + "+account" + WS + "+ending" + WS + "+in" + WS + "+(\\d+)",
        RegexOption.IGNORE_CASE,
    )

    private val EMAIL_DATE = Regex("Date:" + WS + "*(\\d{2}-\\d{2}-\\d{2})", RegexOption.IGNORE_CASE)
    private val EMAIL_RRN = Regex(
        "UPI Reference No\\.?:?" + WS + "*(\\d{12})",
        RegexOption.IGNORE_CASE,
    )
    private val EMAIL_SENDER = Regex(
        "Sender:[ \\t]*([^\\n\\r(]*?)" + WS + "*\\(" + WS + "*VPA" + WS + "*:" + WS + "*([^)\\n\\r]*?)" +
            WS + "*\\)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The date, reference and sender are searched only within 600 characters from the anchor's
     * start, or up to the end of the text if that comes sooner.
     */
    private const val EMAIL_WINDOW_CHARS = 600

    /** Amount text to paise (×100, rounded); null if it is not a finite number. */
    private fun toPaise(amount: String): Long? {
        val value = amount.replace(",", "").toDoubleOrNull()
        // A very long digit run parses to Infinity and is rejected here.
        if (value == null || !value.isFinite()) return null
        // "1,250.5" becomes 1250.5, then 125050 paise.
        return Math.round(value * 100)
    }

    private fun parseEmailWindow(text: String, anchor: MatchResult): ParsedCredit? {
        val startIndex = anchor.range.first
        val endIndex = minOf(startIndex + EMAIL_WINDOW_CHARS, text.length)
        val window = text.substring(startIndex, endIndex)
        // A missing date or reference yields null, while a missing sender only leaves the payer
        // fields null.
        val dateMatch = EMAIL_DATE.find(window) ?: return null
        val rrnMatch = EMAIL_RRN.find(window) ?: return null
        val amountPaise = toPaise(anchor.groupValues[1]) ?: return null
        val senderMatch = EMAIL_SENDER.find(window)

        // takeLast(4) turns "0012345" into "2345" and keeps shorter values whole; payer parts that
        // are blank after trimming become null.
        return ParsedCredit(
            amountPaise = amountPaise,
            accountLast4 = anchor.groupValues[2].takeLast(4),
            date = dateMatch.groupValues[1],
            payerVpa = senderMatch
                ?.let { JsDialect.trim(it.groupValues[2]) }
                ?.takeIf { it.isNotEmpty() },
            payerName = senderMatch
                ?.let { JsDialect.trim(it.groupValues[1]) }
                ?.takeIf { it.isNotEmpty() },
            rrn = rrnMatch.groupValues[1],
        )
    }

    fun parse(text: String): ParsedCredit? {
        val emailCount = EMAIL_ANCHOR.findAll(text).count()
        if (emailCount > 1) return null
        // find returns the single match that was just counted, so the !! cannot fail.
        if (emailCount == 1) return parseEmailWindow(text, EMAIL_ANCHOR.find(text)!!)

        if (SMS_ANCHOR.findAll(text).count() != 1) return null
        // The anchor can match while the full pattern fails, for example without a 12-digit
        // reference, and then the result is null.
        val m = SMS.find(text) ?: return null
        // SMS alerts never carry a payer name; the VPA is the shortest text before "(UPI".
        return ParsedCredit(
            amountPaise = toPaise(m.groupValues[1]) ?: return null,
            accountLast4 = m.groupValues[2].takeLast(4),
            date = m.groupValues[3],
            payerVpa = JsDialect.trim(m.groupValues[4]).takeIf { it.isNotEmpty() },
            payerName = null,
            rrn = m.groupValues[5],
        )
    }
}
