/*
 * Decodes a feed from JSON where every key is optional and falls back to its declared default.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JsonFeed(
    @SerialName("phone_last_seen_at") val phoneLastSeenAt: Long? = null,
    val gmail: String = "waiting",
    val status: String = "",
    val trouble: List<JsonTrouble> = emptyList(),
)
