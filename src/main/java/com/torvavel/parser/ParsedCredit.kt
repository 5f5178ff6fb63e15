package com.torvavel.parser

/** One parsed INR credit transaction. */
data class ParsedCredit(
    val amountPaise: Long,
    val accountLast4: String,
    val date: String,
    val payerVpa: String?,
    val payerName: String?,
    val rrn: String, // 12-digit UPI Reference Number
)
