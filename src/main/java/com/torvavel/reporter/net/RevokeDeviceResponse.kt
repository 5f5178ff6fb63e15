package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Device revoke response: `{id, revoked_at}`. */
@Serializable
data class RevokeDeviceResponse(
    val id: String,
    @SerialName("revoked_at") val revokedAt: Long,
)
