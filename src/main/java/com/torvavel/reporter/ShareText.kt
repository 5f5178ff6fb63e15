package com.torvavel.reporter

/**
 * The whole sale as shareable text: amount, optional description, then the pay link.
 */
object ShareText {
    fun of(amountPaise: Long, description: String?, payUrl: String): String {
        // A null or blank description adds nothing. " tea " becomes " for tea".
        val about = description?.takeIf { it.isNotBlank() }?.let { " for ${it.trim()}" } ?: ""
        return "Pay ${Rupees.format(amountPaise)}$about: $payUrl"
    }
}
