package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One order as the server's JSON API represents it. */
@Serializable
data class JsonOrder(
    @SerialName("intent_id") val intentId: String,
    @SerialName("order_id") val orderId: String,
    val description: String? = null,
    val status: String,
    @SerialName("list_paise") val listPaise: Long,
    @SerialName("paid_paise") val paidPaise: Long? = null,
    @SerialName("discount_paise") val discountPaise: Long? = null,
    @SerialName("reserve_expires_at") val reserveExpiresAt: Long? = null,
    val evidence: String? = null,
    val late: Boolean = false,
    val rrn: String? = null,
    @SerialName("payer_vpa") val payerVpa: String? = null,
    @SerialName("payer_name") val payerName: String? = null,
    @SerialName("confirmed_at") val confirmedAt: Long? = null,
    @SerialName("page_url") val pageUrl: String,
    @SerialName("created_at") val createdAt: Long,
    @SerialName("expires_at") val expiresAt: Long,
    val cancellable: Boolean,
)
