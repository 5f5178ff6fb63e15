package com.torvavel.reporter.ui.links

/**
 * Form state for creating a product. [amount] is the string the operator typed;
 * [expiryHours] is the raw field text. Pure value type.
 */
data class ProductForm(
    val name: String = "",
    val amount: String = "",
    val description: String = "",
    val expiryHours: String = "",
    val errors: List<String> = emptyList(),
    val sending: Boolean = false,
)
