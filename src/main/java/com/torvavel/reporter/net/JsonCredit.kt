package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * a credit in its JSON wire form, with snake_case field names.
 */
@Serializable
data class JsonCredit(
    /** the UPI RRN of the credit. */
    val rrn: String,
    /** the amount in paise. */
    @SerialName("amount_paise") val amountPaise: Long,
    /** the payer VPA, if there is one. */
    @SerialName("payer_vpa") val payerVpa: String? = null,
    @SerialName("payer_name") val payerName: String? = null,
    val source: String = "",
    @SerialName("credited_at") val creditedAt: Long = 0,
    @SerialName("received_at") val receivedAt: Long = 0,
    val status: String = "",
    /** the id of the matched intent, if any. */
    @SerialName("matched_intent") val matchedIntent: String? = null,
    val note: String? = null,
    val candidates: List<String> = emptyList(),
    val reason: String? = null,
    /** the orders the credit could belong to. */
    @SerialName("candidate_orders") val candidateOrders: List<JsonOrder> = emptyList(),
)
