/*
 * Describes one product record decoded from JSON with kotlinx.serialization, mapping snake_case
 * keys onto camelCase properties.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only description may be absent and then becomes null; any other missing key makes decoding fail.
 */
@Serializable
data class JsonProduct(
    val id: String,
    val slug: String,
    val name: String,
    val description: String? = null,
    @SerialName("list_paise") val listPaise: Long,
    @SerialName("ttl_seconds") val ttlSeconds: Long,
    val active: Int,
    val visits: Long,
    @SerialName("created_at") val createdAt: Long,
    val url: String,
)
