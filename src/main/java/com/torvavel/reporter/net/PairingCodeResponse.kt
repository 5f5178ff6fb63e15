/*
 * Decodes a JSON pairing code whose expiry arrives under the key expires_at.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairingCodeResponse(
    val code: String,
    @SerialName("expires_at") val expiresAt: Long,
)
