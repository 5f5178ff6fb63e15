/*
 * Holds one paired device decoded from JSON; last_seen_at and revoked_at may be absent and then
 * decode as null.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JsonDevice(
    val id: String,
    val name: String,
    @SerialName("paired_at") val pairedAt: Long,
    @SerialName("last_seen_at") val lastSeenAt: Long? = null,
    @SerialName("revoked_at") val revokedAt: Long? = null,
)
