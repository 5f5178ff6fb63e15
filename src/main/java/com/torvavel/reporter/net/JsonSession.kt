package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One signed-in session; [current] marks the one making the request. */
@Serializable
data class JsonSession(
    val id: String,
    @SerialName("device_name") val deviceName: String,
    val current: Boolean = false,
    @SerialName("expires_at") val expiresAt: Long,
)
