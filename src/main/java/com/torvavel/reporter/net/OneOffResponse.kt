/*
 * Decodes a one-off order reply; the order and its three links have no defaults, so each must be
 * present.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OneOffResponse(
    val order: JsonOrder,
    @SerialName("pay_url") val payUrl: String,
    @SerialName("qr_url") val qrUrl: String,
    @SerialName("share_url") val shareUrl: String,
)
