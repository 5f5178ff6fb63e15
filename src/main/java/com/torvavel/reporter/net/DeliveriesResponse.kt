/*
 * Holds a decoded deliveries list; an absent field gives an empty list.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

@Serializable
data class DeliveriesResponse(
    val deliveries: List<JsonDelivery> = emptyList(),
)
