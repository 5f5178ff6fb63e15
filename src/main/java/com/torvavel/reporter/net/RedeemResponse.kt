package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Redeem response: session_token, expires_at and optional tenant. */
@Serializable
data class RedeemResponse(
    @SerialName("session_token") val sessionToken: String,
    @SerialName("expires_at") val expiresAt: Long,
    val tenant: JsonTenant? = null,
)
