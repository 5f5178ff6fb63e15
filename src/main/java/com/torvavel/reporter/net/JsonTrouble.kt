/*
 * Carries one trouble record through kotlinx.serialization JSON, mapping three fields to
 * snake_case keys.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only last_detail and source may be absent from input; every other field is required when
 * decoding.
 */
@Serializable
data class JsonTrouble(
    val kind: String,
    val count: Int,
    @SerialName("first_at") val firstAt: Long,
    @SerialName("last_at") val lastAt: Long,
    @SerialName("last_detail") val lastDetail: String? = null,
    val source: String = "",
    val headline: String,
    val fix: String,
)
