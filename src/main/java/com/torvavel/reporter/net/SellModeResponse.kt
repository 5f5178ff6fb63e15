/*
 * Decoded JSON reply where sell_mode is required and a missing next becomes empty.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SellModeResponse(
    @SerialName("sell_mode") val sellMode: String,
    val next: String = "",
)
