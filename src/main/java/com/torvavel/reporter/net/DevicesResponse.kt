/*
 * Holds a decoded devices list; an absent field gives an empty list.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

@Serializable
data class DevicesResponse(
    val devices: List<JsonDevice> = emptyList(),
)
