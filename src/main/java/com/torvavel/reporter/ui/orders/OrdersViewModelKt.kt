package com.torvavel.reporter.ui.orders

/**
 * The filter chips, in the order the screen shows them. The label is what the user reads; the key
 * is the status value passed to the orders call. `null` is the unfiltered list.
 */
val ORDER_FILTERS: List<Pair<String?, String>> = listOf(
    null to "All",
    "open" to "Open",
    "confirmed" to "Confirmed",
    "expired" to "Expired",
    "cancelled" to "Cancelled"
)
