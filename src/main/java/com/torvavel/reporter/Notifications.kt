package com.torvavel.reporter

/**
 * Copy for the notification shown after a payment has been reported, or null when there is nothing to say about it.
 *
 * localAmountPaise is the amount the SMS itself reported, used when the response carries none.
 */
fun notificationTextFor(result: ReportResult, localAmountPaise: Long?): NotificationText? = when (result) {
    is ReportResult.Matched -> {
        // A missing amount falls back to the one in the SMS, then to zero, so the title always has
        // an amount.
        val amount = Rupees.format(result.paidPaise ?: localAmountPaise ?: 0L)
        // Name the order, falling back to the intent id when there is none.
        val order = result.orderId ?: result.intentId
        NotificationText(
            title = "$amount received",
            body = "Order $order is confirmed.",
            route = "orders",
        )
    }
    is ReportResult.Parked -> NotificationText(
        title = "${Rupees.format(localAmountPaise ?: 0L)} received",
        body = parkCopy(result.reason),
        route = "unplaced",
    )
    // These outcomes show no notification at all. The caller gets null and has nothing to post.
    ReportResult.Rejected,
    ReportResult.WrongAccount,
    is ReportResult.Duplicate,
    is ReportResult.Unknown -> null
}

/**
 * Why a payment was parked, told as something that can be done rather than handed over bare.
 */
private fun parkCopy(reason: String): String = when (reason) {
    "ambiguous" -> "Could belong to more than one order. Place it here."
    "unplaced" -> "Not matched to an order. Place it here."
    "late" -> "Arrived after the order's reservation ended. Check it here."
    "duplicate" -> "Looks like a repeat payment. Check it here."
    "stale" -> "Arrived too long after it was sent to be matched. Check it here."
    else -> "Needs placing. Open the app to sort it out."
}
