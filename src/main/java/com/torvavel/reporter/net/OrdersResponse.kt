/*
 * Decodes a list of JsonOrder and a "next_cursor" string, where absent keys fall back to an empty
 * list or null.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrdersResponse(
    val orders: List<JsonOrder> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
