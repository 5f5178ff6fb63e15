/*
 * Holds a tenant record as kotlinx.serialization decodes it from JSON, with the snake_case keys
 * mapped onto camelCase properties.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is missing, the four properties with defaults take them: accountLast4 and
 * gmailVerification become null, notifyEmail becomes 1 and pending becomes false. Any other
 * missing key makes decoding throw.
 */
@Serializable
data class JsonTenant(
    val id: String,
    val name: String,
    val status: String,
    @SerialName("sell_mode") val sellMode: String,
    @SerialName("ingest_address") val ingestAddress: String,
    val bank: String,
    @SerialName("account_last4") val accountLast4: String? = null,
    @SerialName("payee_vpa") val payeeVpa: String,
    @SerialName("payee_name") val payeeName: String,
    @SerialName("created_at") val createdAt: Long,
    @SerialName("gmail_verification") val gmailVerification: String? = null,
    @SerialName("notify_email") val notifyEmail: Int = 1,
    val pending: Boolean = false,
)
