/*
 * Holds one delivery record decoded from JSON, with snake_case keys mapped to Kotlin properties
 * through SerialName.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted "last_status" and "blocked" keys still decode, defaulting to null and false.
 */
@Serializable
data class JsonDelivery(
    val id: String,
    val event: String,
    val attempts: Int,
    @SerialName("max_attempts") val maxAttempts: Int,
    @SerialName("next_at") val nextAt: Long,
    @SerialName("last_status") val lastStatus: Int? = null,
    val state: String,
    val blocked: Boolean = false
)
