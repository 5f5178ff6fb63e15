package com.torvavel.reporter.ui.links

/**
 * Form state for creating a one-off. Amount, description and order id are strings as
 * typed. Pure value type.
 */
data class OneOffForm(
    val amount: String = "",
    val description: String = "",
    val orderId: String = "",
    val expiryHours: String = "",
    val errors: List<String> = emptyList(),
    val sending: Boolean = false,
)
