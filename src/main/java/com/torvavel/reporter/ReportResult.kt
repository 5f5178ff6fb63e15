package com.torvavel.reporter

/** What the API did with one report. */
sealed interface ReportResult {
    /** The SMS matched an intent. `orderId` and `paidPaise` are present only when the API sent them. */
    data class Matched(
        val rrn: String,
        val intentId: String,
        val orderId: String?,
        val paidPaise: Long?,
    ) : ReportResult

    /** Accepted, but not matched to an intent yet; `reason` says why. */
    data class Parked(val rrn: String, val reason: String) : ReportResult

    /** Not a payment at all. */
    data object Rejected : ReportResult

    /** A status this client doesn't recognise. */
    data class Unknown(val status: String) : ReportResult

    /** The SMS credits an account this shop doesn't charge to. */
    data object WrongAccount : ReportResult

    /**
     * The API counted this report as a duplicate; `rrn` says which one it was.
     */
    data class Duplicate(val rrn: String) : ReportResult
}
