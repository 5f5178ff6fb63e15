package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

/**
 * Missing "changed" decodes as false; "order" is required, so decoding fails without it.
 */
@Serializable
data class CancelResponse(
    /** The order after cancel. */
    val order: JsonOrder,
    val changed: Boolean = false,
)
