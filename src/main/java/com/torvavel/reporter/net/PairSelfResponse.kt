/*
 * Serializable reply carrying a "device_token" string and a JsonDevice, and both fields are
 * required when decoding.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairSelfResponse(
    @SerialName("device_token") val deviceToken: String,
    val device: JsonDevice,
)
